/*
 * Test thread that, ten times over, fetches the machine for one function through the shared
 * manager and prints the report of a newly built AdditionalActionEvent.
 */
package seltevo.billing.server.script.bean;

import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;

class ZTestThread extends Thread {
    final ScriptMachine.ZTest test;
    private final Function f;
    ZTestThread(ScriptMachine.ZTest test, Function function) {
        this.test =test;
        this.f=function;
    }

    @Override
    public void run() {

        for(int i =0; i<10;i++){

            ScriptMachineManager.getManager().getScriptForFunction(f);
            AdditionalActionEvent e = new AdditionalActionEvent(455,3333,0);
            System.out.println(e.getReport());
        }

    }
}
