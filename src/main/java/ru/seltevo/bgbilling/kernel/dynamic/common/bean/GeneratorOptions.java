/*
 * Holds the settings a code generator needs to produce a new class: its fully qualified name, its
 * superclass, default imports and the interfaces to implement or to derive default annotations
 * from. The package and simple names are computed from the full name on each call, so the full
 * name must be set before either is requested. The three set getters create an empty HashSet when
 * the field is null, so callers can add to the returned set directly and those additions are kept.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * Настройки для генерации кода
 */
public class GeneratorOptions
{
    /**
     * Полное наименование классва создаваемого
     */
    private String fullClassName;

    /**
     * Полное наименование класса от которого наследуется создоваемый
     */
    private String superclassName;

    /**
     * Список классов для дефолтовых импортов
     */
    private Set<String> defaultImports;

    /**
     * список интерфейсов для имплементации в класс
     */
    private Set<String> interfaceNames;

    /**
     * список интерфейсов из которых могуть быть выведены дефолтовые аннотации
     */
    private Set<String> derivingInterfaceNames;

    /**
     * Splits at the last dot: "a.b.Gen" gives "a.b", while a name with no dot, or whose only dot
     * is at index 0, gives the empty package.
     */
    public String getPackageName()
    {
        int lastDot = getFullClassName().lastIndexOf( '.' );
        if( lastDot > 0 ) {
            return getFullClassName().substring( 0, lastDot );
        } else {
            return "";
        }

    }

    /**
     * With no dot, lastIndexOf returns -1, so the substring starts at 0 and the whole name is
     * returned; "a.b.Gen" gives "Gen".
     */
    public String getSimpleClassName()
    {
        int lastDot = getFullClassName().lastIndexOf( '.' );
        return getFullClassName().substring( lastDot + 1 );
    }

    public String getFullClassName()
    {
        return fullClassName;
    }

    public void setFullClassName( String fullClassName )
    {
        this.fullClassName = fullClassName;
    }

    public String getSuperclassName()
    {
        return superclassName;
    }

    public void setSuperclassName( String superclassName )
    {
        this.superclassName = superclassName;
    }

    public Set<String> getDefaultImports()
    {
        if( defaultImports == null ) {
            defaultImports = new HashSet<String>();
        }
        return defaultImports;
    }

    /**
     * Passing null is allowed; the getter then replaces it with a new empty set on the next
     * access.
     */
    public void setDefaultImports( Set<String> defaultImports )
    {
        this.defaultImports = defaultImports;
    }

    public void setInterfaceNames( Set<String> interfaceNames )
    {
        this.interfaceNames = interfaceNames;
    }

    public Set<String> getInterfaceNames()
    {
        if( interfaceNames == null ) {
            interfaceNames = new HashSet<String>();
        }
        return interfaceNames;
    }

    public void setDerivingInterfaceNames( Set<String> derivingInterfaceNames )
    {
        this.derivingInterfaceNames = derivingInterfaceNames;
    }

    public Set<String> getDerivingInterfaceNames()
    {
        if( derivingInterfaceNames == null ) {
            derivingInterfaceNames = new HashSet<String>();
        }
        return derivingInterfaceNames;
    }
}
