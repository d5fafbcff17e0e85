/*
 * Single callback that UpdateChecker fires when it hands off to setup.
 */
package es.qualavex.ATLmanager;

interface SetupListener {

	public void onSetupStarted();	

}
