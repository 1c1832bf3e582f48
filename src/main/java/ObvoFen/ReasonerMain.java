/*
 * Starts the application. It builds the engine manager with its root model, shows the UI, and
 * loads an event-calculus domain file through a MonitorService. It then feeds ten rounds of six
 * scripted events and switches to manual event entry.
 */
package ObvoFen;

public class ReasonerMain {

    public static void main(String args[]) {

        EngineManager jessMngr = new EngineManager();

        UIFrame ui = new UIFrame(jessMngr, jessMngr.getRootEngine());

        ui.setVisible(true);

        MonitorService commModule = new MonitorService(ui, "WS");
		
		// Initialize the engine with the path to an axiomatization file
        commModule.InitializeECDomain("./EC files/Lissi2013/deliverable/LISSIvanKasteren.ec", false);

        // event loop
        for (int i = 0; i <=9; i++) {
            // Each round repeats the same event pattern shifted by 15000 time units; round 1, for
            // example, uses 15000, 15100, 15240–15340, 15480–15580, 15636 and 15650.
            commModule.RunLoop("Happens(DoorOpens(Ned,HallBedroom," +(0+i*15000)+")");
            commModule.RunLoop("Happens(DoorOpens(Ned,HallBathroom, "+(100+i*15000)+")");
            commModule.RunLoop("Happens(TriggerAlert(NoActivity,"+(240+i*15000)+","+(340+i*15000)+")");
            commModule.RunLoop("Happens(TriggerAlert(NoActivity,"+(480+i*15000)+","+(580+i*15000)+")");
            commModule.RunLoop("Happens(DoorOpens(Ned,HallToilet, "+(636+i*15000)+")");
            commModule.RunLoop("Happens(DoorOpens(Ned,HallBedroom, "+(650+i*15000)+")");
        }

        // add event calls manually
        commModule.AddEventManually();
    }


}
