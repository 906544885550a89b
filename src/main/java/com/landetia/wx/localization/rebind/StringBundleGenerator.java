/*
 * A GWT generator that writes an implementation class for a StringBundle interface. It emits one
 * method per @Default-annotated method, returning that text as a literal. While doing so it
 * collects an if-chain that getString uses to return the same literals by method name. If the
 * class already exists in the context, nothing is written and only its name is returned.
 */
package com.landetia.wx.localization.rebind;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.user.rebind.ClassSourceFileComposerFactory;
import com.google.gwt.user.rebind.SourceWriter;
import com.landetia.wx.localization.StringBundle;

import java.io.PrintWriter;

/**
 * Implements a StringBundle interface: each method returns its @Default text, and getString
 * returns the text of the method with the given name.
 */
public class StringBundleGenerator extends Generator {

    @Override
    public String generate(TreeLogger logger, GeneratorContext context, String typeName)
            throws UnableToCompleteException {
        // An unknown type is logged and fails the build rather than producing a class.
        JClassType type = context.getTypeOracle().findType(typeName);
        if (type == null) {
            logger.log(TreeLogger.ERROR, "Unknown type " + typeName);
            throw new UnableToCompleteException();
        }
        String packageName = type.getPackage().getName();
        // Nested names such as Outer.Inner become Outer_InnerImpl, a legal top-level class name.
        String className = type.getName().replace('.', '_') + "Impl";
        PrintWriter printWriter = context.tryCreate(logger, packageName, className);
        // tryCreate returns null when this class was already generated, so later requests skip
        // writing but still get the same name below.
        if (printWriter != null) {
            ClassSourceFileComposerFactory factory =
                    new ClassSourceFileComposerFactory(packageName, className);
            factory.addImplementedInterface(type.getQualifiedSourceName());
            SourceWriter writer = factory.createSourceWriter(context, printWriter);
            StringBuilder lookup = new StringBuilder();
            for (JMethod method : type.getOverridableMethods()) {
                StringBundle.Default text = method.getAnnotation(StringBundle.Default.class);
                // Methods without @Default get no body and no getString entry.
                if (text == null) {
                    continue;
                }
                // Generated methods take no arguments, so a bundle method with parameters fails
                // the build.
                if (method.getParameters().length > 0) {
                    logger.log(TreeLogger.ERROR, method.getName() + " must take no parameters");
                    throw new UnableToCompleteException();
                }
                // escape is GWT Generator's Java string escaping, so quotes or backslashes in the
                // text stay valid inside the literal.
                String literal = "\"" + escape(text.value()) + "\"";
                writer.println("public String " + method.getName() + "() {");
                writer.indentln("return " + literal + ";");
                writer.println("}");
                // For a method title with text Map this adds: if ("title".equals(key)) return
                // "Map";
                lookup.append("if (\"").append(method.getName()).append("\".equals(key)) return ")
                        .append(literal).append(";\n");
            }
            writer.println("public String getString(String key) {");
            writer.indent();
            writer.print(lookup.toString());
            // Reached for any key with no method, giving the null that StringBundle.getString
            // promises and StringUtils falls back on.
            writer.println("return null;");
            writer.outdent();
            writer.println("}");
            writer.commit(logger);
        }
        return packageName + "." + className;
    }
}
