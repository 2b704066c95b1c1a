package io.moderne.cli.parsing;

import org.openrewrite.SourceFile;
import org.openrewrite.style.NamedStyles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Parsed source files on their way to an LST, together with the styles detected from them.
 * Each enabled language samples the files as {@link #detect()} streams them; once the stream has
 * been consumed, {@link #namedStyles()} gives the detected styles and {@link #getWeight()} the
 * summed weight of the files.
 */
public class Autodetections {
    /**
     * The stream can be consumed only once, so detect() may be called only once; a second call
     * throws IllegalStateException from peek.
     */
    private final Stream<SourceFile> sources;
    private final AtomicLong weight = new AtomicLong();
    /**
     * Types shared by many files are weighed once, and the walk ends at types already weighed.
     */
    private final Set<Object> weighed = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * A null detector means the language is off: it samples nothing and adds no style.
     */
    private org.openrewrite.java.style.Autodetect.@org.jspecify.annotations.Nullable Detector java;
    private org.openrewrite.kotlin.style.Autodetect.@org.jspecify.annotations.Nullable Detector kotlin;
    private org.openrewrite.xml.style.Autodetect.@org.jspecify.annotations.Nullable Detector xml;

    public Autodetections(Stream<SourceFile> sources) {
        this.sources = sources;
    }

    /**
     * Calling this again, or after the stream from detect() has started, replaces the detector and
     * drops the samples taken so far.
     */
    public Autodetections enableJava() {
        java = org.openrewrite.java.style.Autodetect.detector();
        return this;
    }

    public Autodetections enableKotlin() {
        kotlin = org.openrewrite.kotlin.style.Autodetect.detector();
        return this;
    }

    /**
     * Resources (XML files such as poms) get their formatting detected.
     */
    public Autodetections enableResources() {
        xml = org.openrewrite.xml.style.Autodetect.detector();
        return this;
    }

    /**
     * JavaScript formatting is not detected; the files are written as they are.
     */
    public Autodetections enableJavaScript() {
        return this;
    }

    /**
     * Python formatting is not detected; the files are written as they are.
     */
    public Autodetections enablePython() {
        return this;
    }

    public Autodetections enableAll() {
        return enableJava().enableKotlin().enableResources().enableJavaScript().enablePython();
    }

    /**
     * Sampling and weighing happen only as the returned stream is consumed; namedStyles() and
     * getWeight() reflect only the files pulled through before they are called.
     */
    public Stream<SourceFile> detect() {
        return sources.peek(sourceFile -> {
            // The identity set is never cleared, so a type weighed for one file adds nothing to
            // the weight of later files.
            weight.addAndGet(sourceFile.getWeight(weighed::add));
            if (java != null && sourceFile instanceof org.openrewrite.java.tree.J.CompilationUnit) {
                java.sample(sourceFile);
            }
            if (kotlin != null && sourceFile instanceof org.openrewrite.kotlin.tree.K.CompilationUnit) {
                kotlin.sample(sourceFile);
            }
            if (xml != null && sourceFile instanceof org.openrewrite.xml.tree.Xml.Document) {
                xml.sample(sourceFile);
            }
        });
    }

    /**
     * Gives one style per enabled detector, always in the order Java, Kotlin, XML, or an empty
     * list when none is enabled.
     */
    public List<NamedStyles> namedStyles() {
        List<NamedStyles> styles = new ArrayList<>();
        if (java != null) {
            styles.add(java.build());
        }
        if (kotlin != null) {
            styles.add(kotlin.build());
        }
        if (xml != null) {
            styles.add(xml.build());
        }
        return styles;
    }

    public long getWeight() {
        return weight.get();
    }
}
