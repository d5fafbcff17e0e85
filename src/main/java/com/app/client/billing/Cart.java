package com.app.client.billing;

import java.util.ArrayList;

/**
 * Lines are kept in insertion order, and duplicates count separately. The total is the sum of net
 * amounts, without VAT.
 */
public final class Cart {
	/**
	 * Colección de líneas de la cesta de facturación
	 */
	private ArrayList<BillLine> lines = null;
	

	/**
	 * Crea la cesta vacía de facturación
	 */
	public Cart() {
		this.lines = new ArrayList<>();
	}

	
	/**
	 * Retorna la colección de líneas de la cesta de facturación
	 * @return Colección de líneas de la cesta de facturación
	 */
	public final ArrayList<BillLine> getLines() {
		// This returns the live list, so changes made by callers change the cart.
		return this.lines;
	}
	
	
	/**
	 * Añade una nueva línea a la cesta de facturación
	 * @param line Línea de facturación
	 */
	public final void addLine(BillLine line) {
		this.lines.add(line);
	}
	
	
	/**
	 * Retorna el importe neto de la cesta de facturación
	 * @return Importe neto de la cesta de facturación
	 */
	public final double getTotal() {
		if (this.lines==null) return 0;
		double total = 0;
		for (BillLine line: this.lines)
			total += line.getNetTotal();
		return total;
	}
	
	
}// Cart
