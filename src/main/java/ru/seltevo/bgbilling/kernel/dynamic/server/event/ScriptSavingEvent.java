/*
 * Carries a queue event for saving scripts: a list of class names, a clearTable flag that defaults
 * to false, and a CompilationResult that stays null until setCompilationResult is called. It is a
 * JAXB root element. The no-argument constructor starts with an empty mutable list, while the
 * two-argument one stores the caller's list reference as given.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.event;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.event.QueueEvent;

/**
 * Событие сохранения скриптов.
 */
@XmlRootElement
public class ScriptSavingEvent extends QueueEvent {
    private List<String> classNames;
    private boolean clearTable;
    private CompilationResult result;

    public ScriptSavingEvent() {
        classNames = new ArrayList<String>();
    }

    public ScriptSavingEvent(List<String> classNames, boolean clearTable) {
        this.classNames = classNames;
        this.clearTable = clearTable;
    }

    public void setClassNames(List<String> classNames) {
        this.classNames = classNames;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public void setCompilationResult(CompilationResult result) {
        this.result = result;
    }

    public CompilationResult getCompilationResult() {
        return result;
    }

    public void setClearTable(boolean clearTable) {
        this.clearTable = clearTable;
    }

    public boolean isClearTable() {
        return clearTable;
    }
}
