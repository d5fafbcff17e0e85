package com.app.client.billing;

import com.download.XmlDocument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Cliente para el servicio de cálculo de facturación
 */
public final class BillingClient {
	/**
	 * All three values are sent as form fields on every request to the billing URL.
	 */
	private String user;			// Nombre de usuario utilizado para registrarse
	
	private String password;		// Contraseña asociada al usuario que se utilizará para el proceso de autenticación
	
	private String billingUrl;	// URL a la que se deben enviar los mensajes LAC
	

	/**
	 * Inicializa los datos para el cliente de facturación
	 * @param billingURL URL a la que se deben remitir los mensajes LAC
	 * @param user Nombre de usuario utilizado para registrarse
	 * @param pass Contraseña asociada al usuario para autenticación
	 */
	public BillingClient(String billingURL, String user, String pass) {
		super();
		// The user, password and URL are URL-encoded into every request later, so none may be
		// null.
		if (billingURL==null) throw new IllegalArgumentException("billingURL must not be null");
		if (user==null) throw new IllegalArgumentException("user must not be null");
		if (pass==null) throw new IllegalArgumentException("pass must not be null");
		this.billingUrl = billingURL;
		this.user = user;
		this.password = pass;
	}
	
	
	/**
	 * Procesa el fichero LAC recibido vía parámetro, enviando su contenido al servicio web de facturación
	 * @param fileLAC Fichero LAC a procesar
	 * @return Contenido LAC devuelto por el servicio (o <code>null</code> en caso de error)
	 */
	public final String submitLacFile(File fileLAC) {
		// The file is read line by line and rebuilt with "\n" endings, so the content always ends
		// in a newline. An empty file yields "" and is still sent.
		String content = "";
		// Recuperamos el contenido del fichero
		try (BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(fileLAC),
				Charset.forName("UTF-8")))) {
			String line;
			while ((line=input.readLine())!=null) {
				content += (line + "\n");
			}
		} catch (FileNotFoundException ex) {
			System.err.println("No se encuentra el fichero LAC: " + ex.getMessage());
			// Read failures return null, which exportBill turns into false without writing any
			// output.
			return null;
		} catch (IOException ex) {
			System.err.println("Error de lectura del fichero LAC: " + ex.getMessage());
			return null;
		}
		// Envíamos el contenido del fichero LAC al servicio web de facturación
		return requestBillingData(content);
	}
	
		
	/**
	 * Método de conveniencia para consumir el servicio web de facturación, que gestiona toda la comunicación
	 * @param content Contenido LAC a procesar
	 * @return Contenido LAC procesado (o <code>null</code> en caso de error)
	 */
	private String requestBillingData(String content) {
		String output = null;
		HttpURLConnection connection = null;
		BufferedReader input = null;
		try {
			// Any IOException here, including a malformed URL, is logged and leaves the result
			// null.
			URL url = new URL(this.billingUrl);
			// Encapsulamos los parámetros (lógicamente, la codificación de los mismos debe coincidir con la similar enviada
			//como propiedad de la solicitud...)
			String data = "u=" + URLEncoder.encode(this.user, "UTF-8");
			data += "&p=" + URLEncoder.encode(this.password, "UTF-8");
			data += "&lac=" + URLEncoder.encode(content, "UTF-8");
			// Content-length must be the UTF-8 byte count, not the character count, because
			// non-ASCII characters take several bytes.
			byte[] payload = data.getBytes("UTF-8");
			// Parámetros para una solicitud de tipo POST con paso de datos en el mensaje
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("charset", "UTF-8");
			connection.setRequestProperty("Content-length", String.valueOf(payload.length));
			// Enviamos la solicitud
			connection.getOutputStream().write(payload);
			// Closing the output stream ends the request body before the response is read.
			connection.getOutputStream().close();
			// Recuperamos la respuesta
			input = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line=input.readLine())!=null)
				response.append(line + "\n");
			// Si la respuesta no está vacía se devuelve lo recibido del servicio web (sin validarlo)
			if (response.length()>0) {
				// An empty response counts as a failure and returns null.
				output = response.toString();
			} else {
				System.err.println("Respuesta del servidor vacía");
			}
		} catch (IOException ex) {
			System.err.println("Error de comunicación con el servidor: " + ex.getMessage());
		} finally {
			// Realizamos el proceso de "limpieza"...
			try { input.close(); } catch (Exception ex) { /* Error o null */ }
			// input or connection is still null if the failure happened before it was created.
			// Errors while closing are ignored.
			try { connection.disconnect(); } catch (Exception ex) { /* Error o null */ }
		}
		return output;
	}
	
	
	/**
	 * Procesa el fichero LAC indicado a través del servicio web de facturación y almacena el resultado en el fichero
	 * de salida
	 * @param fileLAC Fichero LAC a exportar
	 * @param fileBill Fichero de salida corresponidente a la factura LAC resultante
	 * @return TRUE si la operación se completó sin problemas; FALSE en caso contrario
	 */
	public final boolean exportBill(File fileLAC, File fileBill) {
		// Solicitamos al servicio web la actualización del LAC...
		String billingLac = submitLacFile(fileLAC);
		// Almacenamos en el fichero resultante de la operación los datos recibidos (en caso de error...)
		return writeTextFile(billingLac, fileBill);
	}
	
	
	/**
	 * Almacena en el fichero indicado un contenido de texto cualquiera
	 * @param content Texto a escribir en el fichero
	 * @param file Fichero donde se quiere exportar el texto
	 * @return TRUE si la operación se completa correctamente; FALSE en caso contrario
	 */
	private static boolean writeTextFile(String content, File file) {
		// A null content means the service call failed. Returning here leaves any existing output
		// file untouched, with no truncation.
		if (content==null) return false;
		if (file==null) throw new IllegalArgumentException("file must not be null");
		// Creamos el fichero y lo codificamos como UTF-8...
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")))) {
			out.write(content);
		} catch (FileNotFoundException e) {
			System.err.println("Invalid file " + file.getAbsolutePath() + ": " + e.getMessage());
			return false;
		} catch (IOException e) {
			System.err.println("I/O Error writing to " + file.getAbsolutePath() + ": " + e.getMessage());
			return false;
		}
		return true;
	}
	
	
	/**
	 * Retorna el coste total (neto y con IVA) asociado al contenido LAC procesado que se indica
	 * @param content Contenido LAC procesado ("facturado" por el servicio) a calcular
	 * @return Coste total (neto y con impuestos aplicados) de la factura procesada
	 */
	public final double calculateTotal(String content) {
		// Every failure path returns 0.0, so callers cannot tell a zero total from an error.
		if (content==null) {
			System.err.println("Error en el contenido del LAC");
			return 0.0;
		}
		HttpURLConnection connection = null;
		try {
			// This sends the same request as requestBillingData, but the response is parsed as XML
			// instead of returned as text.
			URL url = new URL(this.billingUrl);
			// Encapsulamos los parámetros (lógicamente, la codificación de los mismos debe coincidir con la similar enviada
			//como propiedad de la solicitud...)
			String data = "u=" + URLEncoder.encode(this.user, "UTF-8");
			data += "&p=" + URLEncoder.encode(this.password, "UTF-8");
			data += "&lac=" + URLEncoder.encode(content, "UTF-8");
			byte[] payload = data.getBytes("UTF-8");
			// Parámetros para una solicitud de tipo POST con paso de datos en el mensaje
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("charset", "UTF-8");
			connection.setRequestProperty("Content-length", String.valueOf(payload.length));
			// Enviamos la solicitud
			connection.getOutputStream().write(payload);
			connection.getOutputStream().close();
			// Validamos la factura a través de su documento xml y calculamos el "total"
			// Recuperamos la respuesta y la analizamos para recuperar el total y la información contenida en la línea de
			//facturación...
			XmlDocument xml = new XmlDocument();
			List<Node> rawElements = null;
			// Validamos la factura...
			if (!xml.load(connection.getInputStream())) {
				System.err.println("Fichero de facturación incorrecto. ");
				return 0.0;
			} else {
				// Verificamos si se ha devuelto algún error
				rawElements = xml.selectNodes("/Bill/Errors/Error", null);
				// Any Error element in the response makes the whole total 0.
				if (!rawElements.isEmpty()) {
					int errorCount = rawElements.size();
					if (errorCount>0) {
						return 0.0;
					}
				}
				// Obtenemos todas las líneas (productos) de la factura...
				rawElements = xml.selectNodes("/Bill/Lines/Line", null);
				// Recuperamos los datos necesarios para la línea de facturación y la habilitamos/actualizamos...
				//NOTA: Actualmente puede utilizarse como índice tanto el atributo "productIndex" como el atributo "packIndex"
				double billTotal = 0, billTotalVat = 0;
				// A missing child element or an unparseable number in any line aborts with 0
				// instead of skipping that line.
				for (Node element: rawElements) {
					try {
						// The index comes from productIndex, falling back to packIndex, and a
						// present packIndex then overrides it. It is used only for the debug
						// output.
						int productIndex = Integer.parseInt(xml.getAttributeOrDefault(element, "productIndex", xml.getAttribute(element, "packIndex")));
						// Si se indica un índice de pack, prevalece sobre el de producto
						String packIndex = xml.getAttribute(element, "packIndex");
						if (packIndex!=null) productIndex = Integer.parseInt(packIndex);
						// Recuperamos los datos...
						String code = xml.selectNodes("/Code", element).get(0).getTextContent();
						BillLine bl = new BillLine(code);
						String description = xml.selectNodes("/Description", element).get(0).getTextContent();
						bl.setDescription(description);
						double quantity = Double.parseDouble(xml.selectNodes("/Quantity", element).get(0).getTextContent().trim());
						// The quantity is parsed as a decimal and rounded. Values that round to 0
						// or below, such as 0.4, leave the quantity at 1.
						bl.setQuantity((int)Math.round(quantity));
						double discount = Double.parseDouble(xml.selectNodes("/Discount", element).get(0).getTextContent().trim());
						// The discount is a percentage, and a non-positive value leaves it at 0.
						bl.setDiscount(discount);
						double unitPrice = Double.parseDouble(xml.selectNodes("/UnitPrice", element).get(0).getTextContent().trim());
						bl.setUnitPrice(unitPrice);
						// Tipo impositivo...
						double vatRate = Double.parseDouble(xml.selectNodes("/IVA", element).get(0).getTextContent().trim());
						bl.setVatRate(vatRate);
						// Acumulamos el total del producto agregado...
						billTotal += bl.getNetTotal();
						billTotalVat += bl.getVatAmount();
						// Información de depuración
						System.out.println("[DEBUG] billing product " + productIndex + ": (" + code + ") " + (int)quantity + " x "
							+ description + " (" + unitPrice + "€)");
					} catch (Exception ex) {
						System.err.println("Excepción procesando línea de facturación: " + ex.getMessage());
						return 0.0;
					}
				}// for(lines)
				// Obtenemos los posibles descuentos promocionales definidos...
				rawElements = xml.selectNodes("/Bill/Promotions/Promotion", null);
				// Recuperamos los datos necesarios...
				double promoTotal = 0, promoTotalVat = 0;
				// The productIndex attribute is required. Without it the lookup throws, and the
				// whole total becomes 0.
				for (Node promoNode: rawElements) {
					try {
						Promotion promo = new Promotion();
						promo.setProductIndex(Integer.parseInt(promoNode.getAttributes().getNamedItem("productIndex").getNodeValue()));
						promo.setCode(xml.selectNodes("/Code", promoNode).get(0).getTextContent());
						promo.setDescription(xml.selectNodes("/Description", promoNode).get(0).getTextContent());
						promo.setAmount(Double.parseDouble(xml.selectNodes("/Amount", promoNode).get(0).getTextContent()));
						promo.setVatRate(Double.parseDouble(xml.selectNodes("/IVA", promoNode).get(0).getTextContent()));
						// ... y acumulamos el importe y el IVA correspondiente
						promoTotal += promo.getAmount();
						// Each promotion removes VAT at its own rate. Example: an amount of 5 at
						// 21 % removes 1.05 of VAT.
						promoTotalVat += (promo.getAmount()*promo.getVatRate()/100);
					} catch (Exception ex) {
						System.err.println("[CartView.launchPriceUpdatingThread] Error analizando descuento promocional: "
							+ ex.getMessage());
						return 0.0;
					}
				}// for(promos)
				// Recuperamos los gastos de envío y su IVA
				double deliveryCost = 0, deliveryVat = 0;
				// The delivery section is optional. Missing or unparseable values stay 0 instead
				// of aborting. If only DeliveryVAT fails, the cost is kept and its VAT is 0.
				try {
					// Coste de envío
					deliveryCost = Double.parseDouble(xml.selectNodes("/Bill/Delivery/DeliveryCost", null).get(0).getTextContent());
					// IVA
					deliveryVat = Double.parseDouble(xml.selectNodes("/Bill/Delivery/DeliveryVAT", null).get(0).getTextContent());
				} catch (Exception ex) {
					System.err.println("Excepción recuperando gastos de envío");
				}
				// Finalmente restamos las promociones al total agregado de la factura...
				billTotal -= promoTotal;
				// Promotions are subtracted from the net total and from the VAT total separately.
				billTotalVat -= promoTotalVat;
				// Y "ajustamos" los importes obtenidos
				billTotal = ((billTotal > 0) ? billTotal : 0);
				// Both totals are clamped at 0 before delivery is added. Example: net 20 with VAT
				// 4.20, less a promotion of 5 at 21 %, gives 15 and 3.15. Adding delivery of 4 at
				// 21 % gives 15 + 4 + 3.15 + 0.84 = 22.99.
				billTotalVat = ((billTotalVat > 0) ? billTotalVat : 0);
				// Retornamos el total (neto y gastos de envío, más IVA de ambos)...
				return billTotal + deliveryCost + (billTotalVat + deliveryCost*deliveryVat/100);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		finally { try { connection.disconnect(); } catch (Exception ex) { /* Error o null */ } }
		// Error inesperado
		return 0.0;
	}
	
	
}// BillingClient
