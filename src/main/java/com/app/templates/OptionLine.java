/*
 * Holds static helpers that share no state. evaluateCondition splits a condition into tokens and
 * runs a new Parser over them, from orExpr down through andExpr, unary and operand, which looks
 * identifiers up in the context map. postForm URL-encodes a map, POSTs it and returns the response
 * body, or null on an I/O error. fileSha1 and calcSha1 hash bytes and format them with toHex,
 * while stripAccents and unescape transform text.
 */
package com.app.templates;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.Map;

/**
 * Utilidades: condiciones de las opciones, formularios HTTP, SHA-1 y textos.
 */
public final class OptionLine {

	private OptionLine() {
	}

	/**
	 * Evalúa una condición del XML de opciones sobre un contexto de opciones (id -> clave del valor).
	 * Gramática: identificadores del contexto, literales '...' o "...", comparaciones ==, != y =~ (expresión
	 * regular), operadores &&, ||, ! (o AND, OR, NOT) y paréntesis. Un identificador solo es cierto si tiene valor.
	 * @throws Exception Si la condición está mal formada
	 */
	public static boolean evaluateCondition(Map ctx, String condition) throws Exception {
		Parser parser = new Parser(ctx, condition);
		boolean result = parser.orExpr();
		// The parser stops at the first token it cannot use, so input such as "a b" parses 'a' and
		// leaves 'b', and these leftover tokens are rejected here.
		if (parser.pos < parser.tokens.length)
			throw new Exception("Condición mal formada: " + condition);
		return result;
	}

	private static final class Parser {
		final Map ctx;
		final String[] tokens;
		int pos = 0;

		Parser(Map ctx, String condition) throws Exception {
			this.ctx = ctx;
			this.tokens = tokenize(condition);
		}

		// Separa la condición en literales, identificadores, operadores y paréntesis
		static String[] tokenize(String s) throws Exception {
			java.util.List<String> list = new java.util.ArrayList<String>();
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '\'' || c == '"') {
					// A literal ends at the next matching quote and keeps its quotes in the token;
					// there is no escape for a quote inside it.
					int end = s.indexOf(c, i + 1);
					if (end < 0)
						throw new Exception("Literal sin cerrar: " + s);
					list.add(s.substring(i, end + 1));
					i = end + 1;
				} else if (i + 1 < s.length() && s.substring(i, i + 2).matches("&&|\\|\\||==|!=|=~")) {
					list.add(s.substring(i, i + 2));
					i += 2;
				} else if (c == '(' || c == ')' || c == '!') {
					list.add(String.valueOf(c));
					i++;
				} else {
					int start = i;
					// Words such as AND, OR and NOT are read as ordinary identifiers here; the
					// parser recognises them by their text.
					while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.'))
						i++;
					if (i == start)
						throw new Exception("Carácter no válido en la condición: " + c);
					list.add(s.substring(start, i));
				}
			}
			return list.toArray(new String[0]);
		}

		String peek() {
			return pos < tokens.length ? tokens[pos] : null;
		}

		String next() throws Exception {
			if (pos >= tokens.length)
				throw new Exception("Fin de condición inesperado");
			return tokens[pos++];
		}

		boolean orExpr() throws Exception {
			boolean r = andExpr();
			while ("||".equals(peek()) || "OR".equals(peek())) {
				pos++;
				// The non-short-circuit | always evaluates the right side, which the parser needs
				// because evaluating is also what advances pos past those tokens.
				r = andExpr() | r;
			}
			return r;
		}

		boolean andExpr() throws Exception {
			boolean r = unary();
			while ("&&".equals(peek()) || "AND".equals(peek())) {
				pos++;
				// As with |, & must evaluate unary() even when r is already false so its tokens
				// are consumed.
				r = unary() & r;
			}
			return r;
		}

		boolean unary() throws Exception {
			String t = peek();
			if ("!".equals(t) || "NOT".equals(t)) {
				pos++;
				// The negated unary parses a whole comparison, so "!a == 'x'" means the negation
				// of a == 'x', and "!!a" is allowed.
				return !unary();
			}
			if ("(".equals(t)) {
				pos++;
				boolean r = orExpr();
				if (!")".equals(next()))
					throw new Exception("Falta ')'");
				return r;
			}
			String left = operand();
			String op = peek();
			if ("==".equals(op) || "!=".equals(op) || "=~".equals(op)) {
				pos++;
				String right = operand();
				if ("=~".equals(op))
					return left != null && right != null && left.matches(right);
				// An identifier missing from the context compares equal only to another missing
				// identifier, so with no value for a, "a == ''" is false.
				boolean eq = left == null ? right == null : left.equals(right);
				return "==".equals(op) ? eq : !eq;
			}
			// A bare operand counts as true only when non-empty, so 'x' is true while '' and a
			// missing identifier are false.
			return left != null && !left.isEmpty();
		}

		String operand() throws Exception {
			String t = next();
			if (t.length() >= 2 && (t.startsWith("'") && t.endsWith("'") || t.startsWith("\"") && t.endsWith("\"")))
				return t.substring(1, t.length() - 1);
			if (!t.matches("[\\w.]+"))
				throw new Exception("Operando no válido: " + t);
			Object value = ctx.get(t);
			return value != null ? value.toString() : null;
		}
	}

	/**
	 * Envía un formulario por POST (application/x-www-form-urlencoded, UTF-8).
	 * @return Contenido de la respuesta o 'null' en caso de error
	 */
	public static String postForm(String url, Map<String, String> data) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			// Pairs are joined with '&' in the map's iteration order, and a null key or value is
			// sent as the text "null".
			for (Iterator it = data.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			byte[] payload = form.toString().getBytes(StandardCharsets.UTF_8);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(payload);
			}
			StringBuilder response = new StringBuilder();
			// Lines are rejoined with '\n', so CRLF becomes LF and the result always ends with a
			// newline when the body is not empty.
			try (BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = input.readLine()) != null)
					response.append(line).append('\n');
			}
			return response.toString();
		} catch (IOException ex) {
			System.err.println("Error de comunicación con el servidor: " + ex.getMessage());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	// SHA-1 en hexadecimal del contenido de un fichero
	public static String fileSha1(File f) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		try (InputStream in = new FileInputStream(f)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				md.update(buffer, 0, n);
		}
		return toHex(md.digest());
	}

	// SHA-1 en hexadecimal de un texto en UTF-8
	public static String calcSha1(String s) throws NoSuchAlgorithmException {
		return toHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	public static String stripAccents(String s) {
		// NFD splits an accented letter into its base letter plus combining marks, and removing
		// \p{M} leaves the base, e.g. "á" becomes "a".
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	// Deshace el escapado de los textos del fichero de pedido ('\n' y '\\')
	public static String unescape(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// "\\n" becomes a newline, any other escaped character is kept without its backslash
			// ("\\t" gives "t"), and a final lone backslash is kept as is.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
