package com.app.client.billing;

/**
 * One bill line. The net amount is quantity × unit price less a percentage discount, and VAT is
 * charged as a percentage of that net amount.
 */
public final class BillLine {
	/**
	 * Código identificador de la línea de facturación
	 */
	private String code;
	
	/**
	 * Descripción de la línea de facturación
	 */
	private String description;
	
	/**
	 * Unidades asociadas a la línea de facturación
	 */
	private int quantity;
	
	/**
	 * Precio unitario de la línea de facturación
	 */
	private double unitPrice;
	
	/**
	 * Descuento asociado a la línea de facturación
	 */
	private double discount;
	
	/**
	 * Tipo impositivo de IVA aplicable a la línea de facturación
	 */
	private double vatRate;

	
	/**
	 * Crea una línea de facturación vacía a partir del código que la identifica de forma única. Opcionalmente, se podrá
	 * añadir una breve descripción, que debe aportar información de referencia sobre el producto facturado
	 * @param code Código que identifica la línea de facturación
	 */
	public BillLine(String code) {
		this.code = code;
		this.description = null;
		// Defaults are one unit, price 0, no discount and VAT 21 %, so a line whose price is never
		// set totals 0 net and 0 VAT.
		this.quantity = 1;
		this.unitPrice = 0.0;
		this.discount = 0.0;
		this.vatRate = 21.0; // Valor por defecto
	}

	
	/**
	 * Retorna la descripción de la línea de facturación
	 * @return Descripción de la línea de facturación
	 */
	private String getDescriptionOrEmpty() {
		return ((description==null) ? "" : description);
	}
	
	
	/**
	 * Establece la descripción de la línea de facturación
	 * @param description Descripción de la línea de facturación
	 */
	public final void setDescription(String description) {
		this.description = description;
	}

	
	/**
	 * Establece la cantidad de unidades asociadas a la línea de facturación
	 * @param quantity Cantidad de unidades
	 */
	public final void setQuantity(int quantity) {
		// Zero or negative quantities are ignored, and the line keeps its previous quantity (1 if
		// never set).
		if (quantity > 0) this.quantity = quantity;
	}

	
	/**
	 * Establece el precio unitario de la línea de facturación
	 * @param unitPrice Precio unitario de la línea de facturación
	 */
	public final void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}
	
	
	/**
	 * Establece el descuento asociado a la línea de facturación
	 * @param discount Descuento asociado a la línea de facturación
	 */
	public final void setDiscount(double discount) {
		// Only positive discounts are stored. Zero or negative values leave the current discount
		// unchanged.
		if (discount>0) this.discount = discount;
	}
	
	
	/**
	 * Establece el tipo impositivo de IVA para la línea de facturación
	 * @param vatRate Tipo impositivo de IVA para la línea de facturación
	 */
	public final void setVatRate(double vatRate) {
		this.vatRate = vatRate;
	}

	
	/**
	 * Retorna el total neto de la línea de facturación
	 * @return Total neto de la línea de facturación
	 */
	public final double getNetTotal() {
		// Descuento en tanto por ciento...
		return ((this.quantity*this.unitPrice)*(100-discount)/100);
	}
	
	
	/**
	 * Retorna el total de IVA para la línea de facturación
	 * @return Total de IVA para la línea de facturación
	 */
	public final double getVatAmount() {
		// VAT is taken on the discounted net. Example: 2 x 5.50 with no discount is 11.00 net and
		// 2.31 VAT at 21 %.
		return (this.getNetTotal()*this.vatRate/100);
	}


	/**
	 * The description part is omitted when empty, the discount is rounded to a whole percent, and
	 * amounts use the default locale's decimal separator. Example: 3 x 0.99 at 13 % prints "[code]
	 * 3 x 0,99€(- 13% dto.) = 2,58€" in a comma locale.
	 */
	@Override
	public final String toString() {
		// Línea de facturación: [código - descripción] [cantidad x producto]
		// Ejemplos:
		//		[123456789 - Patatas bravas] 2 x 5,50€ = 11,00€
		//		[987654321] 3 x 0,99€(- 13% dto.) = 2,60€
		String result = "[" + this.code + (((this.getDescriptionOrEmpty()!=null) && !this.getDescriptionOrEmpty().isEmpty())
			? " - " + this.getDescriptionOrEmpty() : "") + "]";
		// Línea: cantidad x producto
		result += " " + this.quantity + " x " + String.format("%.2f", this.unitPrice) + "€";
		// Posible descuento...
		result += ((this.discount>0) ? "(- " + String.format("%d", Math.round(this.discount)) + "% dto.)" : "");
		// Subtotal neto de la línea...
		result += " = " + String.format("%.2f", this.getNetTotal()) + "€";
		return result;
	}
	
	
}// BillLine
