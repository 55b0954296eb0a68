/*
 * Builds the Java source of a stub class from GeneratorOptions: a package line, sorted imports, a
 * class header with extends and implements, and one @Override method per abstract superclass
 * method or interface method, each body returning a default value. generateCode drives it in a
 * fixed order. generatePackageAndClass checks the name first. generateDeriving then loads the
 * superclass and interfaces by name into the superclass and ifaceMap fields. generateMethods reads
 * those fields, so it must run after generateDeriving. Every type written passes through
 * checkForImport, which fills importSet, so the imports are rendered only after all methods exist.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.common.Utils;

/**
 * Генератор кода классов на лету.
 */
public class CodeGenerator {

    /**
     * Template whose placeholders generateCode fills in; the import block sits between the package
     * line and the class header.
     */
    private static final String DUMMY
            = "${package}" + "${import}"
            + "public class ${class}${deriving}{\n${methods}}";

    /**
     * Holds complete "import x.y.Z;" lines and is recreated on each generateCode call; being a
     * set, a type used many times is imported once.
     */
    private Set<String> importSet;
    private GeneratorOptions options;
    /**
     * Set by generateDeriving only when a superclass name is given; null means no extends clause
     * and no abstract methods to copy.
     */
    private Class<?> superclass = null;
    /**
     * Maps an interface name to its loaded class, filled from both interface lists; a name present
     * in both lists is stored once.
     */
    private Map<String, Class<?>> ifaceMap;

    public CodeGenerator(GeneratorOptions options) {
        this.options = options;
    }

    public String generateCode() throws BGException {
        importSet = new HashSet<String>();
        StringBuilder packageSb = new StringBuilder();
        StringBuilder classSb = new StringBuilder();
        StringBuilder derivingSb = new StringBuilder();
        StringBuilder methodsSb = new StringBuilder();

        generatePackageAndClass(packageSb, classSb);

        // Class.forName failures from loading the superclass or an interface are wrapped in
        // BGException.
        try {
            generateDeriving(derivingSb);
            generateMethods(methodsSb);
        } catch (ClassNotFoundException ex) {
            throw new BGException(ex);
        }

        // The import placeholder is substituted last because importSet is complete only after
        // generateMethods has visited every parameter, return and exception type.
        return DUMMY
                .replace("${package}", packageSb)
                .replace("${class}", classSb)
                .replace("${deriving}", derivingSb)
                .replace("${import}", importsToString(importSet))
                .replace("${methods}", methodsSb);
    }

    private void generateMethods(StringBuilder methodsSb) throws ClassNotFoundException {
        Set<Method> methodsToImplement = new HashSet<Method>();
        Set<Method> superClassMethods = new HashSet<Method>();
        if (superclass != null) {
            // getMethods gives public methods including inherited ones, and getDeclaredMethods
            // adds non-public ones declared in the class itself; the set drops methods returned by
            // both.
            Collections.addAll(superClassMethods, superclass.getMethods());
            Collections.addAll(superClassMethods, superclass.getDeclaredMethods());
            for (Method m : superClassMethods) {
                if (Modifier.isAbstract(m.getModifiers())) {
                    methodsToImplement.add(m);
                }
            }
        }
        for (Map.Entry<String, Class<?>> entry : ifaceMap.entrySet()) {
            // For an interface listed among the deriving interfaces, every method is emitted; for
            // the others, a method already present among the superclass methods is skipped.
            boolean mandatory = options.getDerivingInterfaceNames().contains(entry.getKey());
            Set<Method> ifaceMethods = new HashSet<Method>();
            Collections.addAll(ifaceMethods, entry.getValue().getMethods());
            Collections.addAll(ifaceMethods, entry.getValue().getDeclaredMethods());
            for (Method m : ifaceMethods) {
                if (mandatory || !superClassMethods.contains(m)) {
                    methodsToImplement.add(m);
                }
            }
        }
        // The set is a HashSet, so the order of the generated methods is not fixed.
        for (Method m : methodsToImplement) {
            Class<?> returnType = m.getReturnType();
            checkForImport(returnType);

            methodsSb.append("\t@Override\n\t");
            methodsSb.append(generateModifiers(m.getModifiers()));
            // Only the raw simple name is written for the return type, so a generic return such as
            // List<String> comes out as List.
            methodsSb.append(returnType.getSimpleName());
            methodsSb.append(" ");
            methodsSb.append(m.getName());
            methodsSb.append("(");
            // count numbers the parameters from 1 and also shows whether any was written: for
            // (String, List<Long>) the result is "( String string1, List<Long> list2 )", and for
            // no parameters it is "()".
            int count = 1;
            Type[] types = m.getGenericParameterTypes();
            Class[] classTypes = m.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                methodsSb.append((count == 1) ? " " : ", ");
                // A parameter typed by a type variable is written as its erased class, for example
                // an unbounded T becomes Object.
                Type type = (types[i] instanceof TypeVariable) ? classTypes[i] : types[i];
                Class<?> clazz = generateTypeClass(methodsSb, importSet, type);
                methodsSb.append(" ");
                methodsSb.append(classNameToVariable(clazz.getSimpleName(), count++));
            }
            if (count > 1) {
                methodsSb.append(" ");
            }
            methodsSb.append(")\n");

            // count is reused for the throws clause: the first exception gets "throws ", later
            // ones ", ", and a value above 1 afterwards means a clause was written.
            count = 1;
            for (Class<?> ex : m.getExceptionTypes()) {
                checkForImport(ex);
                methodsSb.append((count++ == 1) ? "\t\tthrows " : ", ");
                methodsSb.append(ex.getSimpleName());
            }
            if (count > 1) {
                methodsSb.append("\n\t{");
            } else {
                methodsSb.append("\t{");
            }
            // Non-void methods return a default: false for boolean, 0 for any other primitive, and
            // null for reference types.
            if (!"void".equals(returnType.getName())) {
                methodsSb.append("\n\t\treturn ");
                if (returnType.isPrimitive()) {
                    if ("boolean".equals(returnType.getName())) {
                        methodsSb.append("false");
                    } else {
                        methodsSb.append("0");
                    }
                } else {
                    methodsSb.append("null");
                }
                methodsSb.append(";");
            }
            methodsSb.append("\n\t}\n\n");
        }
    }

    /**
     * Writes "extends" and "implements" clauses and loads every class named in the options.
     */
    private void generateDeriving(StringBuilder derivingSb) throws ClassNotFoundException {
        if (Utils.notBlankString(options.getSuperclassName())) {
            superclass = Class.forName(options.getSuperclassName());
            checkForImport(superclass);
            derivingSb.append("\textends ");
            // A superclass whose simple name matches the new class is written with its full name.
            derivingSb.append(checkEquals(options.getSimpleClassName(), superclass));
            derivingSb.append("\n");
        }
        ifaceMap = new HashMap<String, Class<?>>();
        for (String ifaceName : options.getInterfaceNames()) {
            Class<?> iface = Class.forName(ifaceName);
            ifaceMap.put(ifaceName, iface);
        }
        for (String ifaceName : options.getDerivingInterfaceNames()) {
            Class<?> iface = Class.forName(ifaceName);
            ifaceMap.put(ifaceName, iface);
        }
        // first stays true until an interface is written, so it also decides whether the clause
        // gets "implements " and a closing newline.
        boolean first = true;
        if (ifaceMap.size() > 0) {
            for (Map.Entry<String, Class<?>> entry : ifaceMap.entrySet()) {
                // An interface the superclass already implements is left out of the implements
                // clause unless it is listed as a deriving interface.
                if (superclass != null && entry.getValue().isAssignableFrom(superclass)
                        && (!options.getDerivingInterfaceNames().contains(entry.getKey()))) {
                    continue;
                }
                if (!first) {
                    derivingSb.append(", ");
                } else {
                    derivingSb.append("\timplements ");
                    first = false;
                }
                checkForImport(entry.getValue());
                derivingSb.append(checkEquals(options.getSimpleClassName(), entry.getValue()));
            }
        }
        if (!first) {
            derivingSb.append("\n");
        }
    }

    /**
     * Returns the full name when the simple name equals the new class name: a new class Handler
     * deriving from a.b.Handler yields "a.b.Handler", otherwise "Handler".
     */
    private String checkEquals(String newClass, Class<?> clazz) {
        return newClass.equals(clazz.getSimpleName()) ? clazz.getName() : clazz.getSimpleName();
    }

    /**
     * Checks the full class name but writes the simple name; the package line is emitted only for
     * a non-blank package name.
     */
    private void generatePackageAndClass(StringBuilder packageSb, StringBuilder classSb) throws BGMessageException {
        if (Utils.isBlankString(options.getFullClassName())) {
            throw new BGMessageException("Неверное имя класса!");
        }
        classSb.append(options.getSimpleClassName());
        classSb.append("\n");
        packageSb.append((Utils.notBlankString(options.getPackageName())) ? "package " + options.getPackageName() + ";\n\n" : "");
    }

    /**
     * Sorts the import lines alphabetically and always ends with a blank line, even when there are
     * no imports; the factor 10 only sizes the initial buffer.
     */
    private static String importsToString(Set<String> importSet) {
        List<String> imports = new ArrayList<String>();
        imports.addAll(importSet);
        Collections.sort(imports);
        StringBuilder importBuilder = new StringBuilder(imports.size() * 10);
        for (String single : imports) {
            importBuilder.append(single);
            importBuilder.append("\n");
        }
        importBuilder.append("\n");
        return importBuilder.toString();
    }

    /**
     * Дописывает имя типа (вместе с параметрами) и возвращает его сырой класс.
     */
    private Class<?> generateTypeClass(StringBuilder methodsReplace, Set<String> importSet, Type type) {
        // A parameterized type is written as its raw name plus each argument rendered recursively,
        // for example Map<String, List<Long>>.
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) type;
            Class<?> clazz = (Class) pType.getRawType();
            methodsReplace.append(clazz.getSimpleName());
            checkForImport(clazz);
            Type[] parameterArgTypes = pType.getActualTypeArguments();
            methodsReplace.append("<");
            boolean first = true;
            for (Type parameterArgType : parameterArgTypes) {
                if (!first) {
                    methodsReplace.append(", ");
                }
                generateTypeClass(methodsReplace, importSet, parameterArgType);
                first = false;
            }
            methodsReplace.append(">");
            return clazz;
        } else {
            if (type instanceof Class) {
                Class<?> clazz = (Class) type;
                methodsReplace.append(clazz.getSimpleName());
                checkForImport(clazz);
                return clazz;
            }
            // A wildcard becomes "? super X" when it has a lower bound, "? extends X" when its
            // upper bound is not Object, and a bare "?" otherwise, including when the bound is a
            // type variable.
            if (type instanceof WildcardType) {
                Type[] lowerBounds = ((WildcardType) type).getLowerBounds();
                Type[] upperBounds = ((WildcardType) type).getUpperBounds();
                methodsReplace.append("?");
                if (lowerBounds.length > 0 && !(lowerBounds[0] instanceof TypeVariable)) {
                    methodsReplace.append(" super ");
                    generateTypeClass(methodsReplace, importSet, lowerBounds[0]);
                } else if (lowerBounds.length == 0 && upperBounds.length > 0 && upperBounds[0] != Object.class
                        && !(upperBounds[0] instanceof TypeVariable)) {
                    methodsReplace.append(" extends ");
                    generateTypeClass(methodsReplace, importSet, upperBounds[0]);
                }
            } else if (type instanceof TypeVariable) {
                methodsReplace.append("?");
            }
        }
        // Wildcards and type variables reach this line; recursive calls ignore the returned value.
        return null;
    }

    /**
     * Turns a simple name into a parameter name: ("String", 1) gives "string1", ("int[]", 2) gives
     * "intArray2", and a blank simple name gives "p" plus the number.
     */
    private String classNameToVariable(String simpleName, int count) {
        if (Utils.isBlankString(simpleName)) {
            return "p" + count;
        }
        simpleName = simpleName.replace("[]", "Array");
        return Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1) + count;
    }

    /**
     * Keeps only public or protected, so modifiers such as abstract are not copied to the stub;
     * anything else gets no modifier.
     */
    private String generateModifiers(int modifiers) {
        if (Modifier.isPublic(modifiers)) {
            return "public ";
        }
        if (Modifier.isProtected(modifiers)) {
            return "protected ";
        }
        return "";
    }

    /**
     * Arrays are unwrapped to their element type, so String[][] imports String; primitives and any
     * name starting with "java.lang" add no import.
     */
    private void checkForImport(Class<?> clazz) {
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        if (clazz.isPrimitive() || clazz.getName().startsWith("java.lang")) {
            return;
        }
        importSet.add("import " + clazz.getCanonicalName() + ";");
    }
}
