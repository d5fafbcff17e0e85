package com.ralrezo;

import java.util.ArrayList;
import java.util.List;

/**
 * Agrupación de líneas de pedido.
 *
 */
public final class ItemGroup {
	// días máximos del aviso (atributo maxDays de Alert)
	private int maxDays;
	// lista de líneas de pedido
	private List items = new ArrayList();
	
	public ItemGroup(int maxDays){
		this.maxDays = maxDays;	
	}
	
	public final int getMaxDays(){
		return this.maxDays;
	}
	
	public final void setMaxDays(int maxDays){
		this.maxDays = maxDays;
	}

	public final List getItems(){
		// Returns the live list, so changes made by the caller affect the group.
		return this.items;
	}
	
	public final void setItems(List items){
		// Null becomes an empty list, so items is never null.
		this.items = (items !=  null ? items : new ArrayList());		
	}

	/**
	 * Añade la línea de pedido a la agrupación, o la reemplaza si ya existe
	 * una línea con el mismo identificador.
	 * 
	 * @param item
	 */
	public final void addOrReplaceItem(Item item){
		// Null lines are ignored.
		if(item == null) return;
		
		// verifica si la línea está ya dentro del grupo
		int idx = -1;
		// Linear scan; a replaced line keeps its position in the list.
		for(int i=0; i < items.size(); i++){
			Item cmp = (Item) items.get(i);
			if(cmp.getId() == item.getId()){
				idx = i;
				break;
			}
		}

		// se añade si no existe o se reemplaza sobre el mismo índice si ya existe
		if(idx == -1)
			items.add(item);
		else
		    items.set(idx, item);
	}
	
	/**
	 * Añade varias líneas de pedido de golpe
	 * 
	 * @param items
	 */
	public final void addItems(List items){
		// Every element must be an Item or a ClassCastException is thrown. Later duplicates
		// replace earlier ones.
		for(Object obj : items) addOrReplaceItem((Item)obj);
	}
}
