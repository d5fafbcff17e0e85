package com.app.client.billing;

/**
 * The amount is net and vatRate is a percentage, so the VAT this promotion removes is amount ×
 * vatRate / 100. Example: 10 at 21 removes 2.10.
 */
public final class Promotion {

	/**
	 * Índice identificador del producto
	 */
	private int productIndex;

	/**
	 * Descripción de la promoción
	 */
	private String description;
	
	/**
	 * Código de la promoción
	 */
	private String code;
	
	/**
	 * Importe (neto) de la promoción
	 */
	private double amount;
	
	/**
	 * Tipo impositivo de IVA que se aplica al descuento promocional
	 */
	private double vatRate;

	
	public final int getProductIndex() {
		return this.productIndex;
	}


	public final void setProductIndex(int productIndex) {
		this.productIndex = productIndex;
	}


	public final String getDescription() {
		return this.description;
	}


	public final void setDescription(String description) {
		this.description = description;
	}


	public final String getCode() {
		return this.code;
	}


	public final void setCode(String code) {
		this.code = code;
	}


	public final double getAmount() {
		return this.amount;
	}


	public final void setAmount(double amount) {
		this.amount = amount;
	}


	public final double getVatRate() {
		return this.vatRate;
	}


	public final void setVatRate(double vatRate) {
		this.vatRate = vatRate;
	}
	
}
