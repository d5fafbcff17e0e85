/*
 * Describes a named step with an optional detail, a stage code and a route, and renders them as
 * one readable line.
 */
package com.ralrezo;

/**
 * Define un operación para llevar a cabo
 *
 */
public final class ProcessStep {
	// etapas
	public static int STAGE_PRODUCTION = 1;	
	public static int STAGE_INVOICING = 2;
	public static int STAGE_FINISHING = 3;
	
	private String name = null;
	private String detail = null;
	/**
	 * -1 means no stage has been set.
	 */
	private int stage = -1;
	private KeyValue route = null;
	
	public ProcessStep(String serviceName){
		this.name = serviceName;
	}
	
	// datos adicionales a mostrar
	public final void setDetail(String detail){ this.detail = detail; }
	// etapa
	public final void setStage(int stage){ this.stage = stage; }
	// ruta asociada a la operación
	public final void setRoute(KeyValue route){ this.route = route; }
	public final KeyValue getRoute(){ return this.route; }
	
	@Override
	public final String toString(){
		// Any stage outside the three constants, including the default -1, falls back to the
		// production label; a null detail prints as "null".
		String stageText;
		if(this.stage == STAGE_INVOICING){
			stageText = "Facturación";
		} else if (this.stage == STAGE_PRODUCTION){
			stageText = "Producción";
		} else if (this.stage == STAGE_FINISHING){
			stageText = "Acabados Especiales";
		} else {
			stageText = "Producción";			
		}
		return name + ": " + detail + " (" + stageText + ")";
	}
}
