package com.ralrezo;

/**
 * Línea de pedido identificada por un número.
 *
 */
public final class Item {
	
	/**
	 * The only identity of a line; ItemGroup matches and replaces by it.
	 */
	private int id;
		
	public Item(int idx, int maxDays){
		// establezco atributos
		this.id = idx;
	}
	
	/**
	 * Identificador de la línea
	 * 
	 * @return identificador
	 */
	public final int getId(){ return id; }

}
