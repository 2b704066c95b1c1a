package io.moderne.serialization;

import io.moderne.serialization.sourcefile.SourceFileBuffer;
import io.moderne.serialization.sourcefile.SourceFileIterator;
import io.moderne.serialization.visitors.TypeCacheVisitor;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.maven.MavenParser;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.style.NamedStyles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class TreeSerializerTest {

    private static final String JAVA = """
            package p;
            import java.util.List;
            class A {
                List<String> names;
                int size() { return names.size(); }
                A self() { return this; }
            }
            """;

    private static final String POM = """
            <project>
              <groupId>g</groupId>
              <artifactId>a</artifactId>
              <version>1</version>
            </project>
            """;

    private static List<SourceFile> parse() {
        InMemoryExecutionContext ctx = new InMemoryExecutionContext(Throwable::printStackTrace);
        List<SourceFile> sources = new ArrayList<>();
        JavaParser.fromJavaVersion().build().parse(ctx, JAVA).forEach(sources::add);
        MavenParser.builder().build().parse(ctx, POM).forEach(sources::add);
        return sources;
    }

    private static List<SourceFile> readBack(List<File> lsts) {
        SourceFileBuffer buffer = new SourceFileBuffer(Map.of("repo", lsts.stream().map(File::toPath).toList()), Map.of(),
                LstMetadata.defaults(), StreamReadConstraints.defaults(), StreamWriteConstraints.defaults(), 0L);
        SourceFileIterator it = buffer.iterator(false);
        List<SourceFile> read = new ArrayList<>();
        while (it.hasNext()) {
            SourceFile sf = it.nextSourceFile();
            if (sf != null) {
                read.add(sf);
            }
        }
        return read;
    }

    @Test
    void writtenLstsReadBackWithSameSourceAndTypes(@TempDir Path dir) {
        List<SourceFile> sources = parse();
        List<File> lsts = TreeSerializer.builder().build().write(sources.stream(), dir);
        assertEquals(1, lsts.size());

        List<SourceFile> read = readBack(lsts);
        assertEquals(2, read.size());
        for (int i = 0; i < sources.size(); i++) {
            assertEquals(sources.get(i).getSourcePath(), read.get(i).getSourcePath());
            assertEquals(sources.get(i).printAll(), read.get(i).printAll());
        }

        J.CompilationUnit cu = (J.CompilationUnit) read.get(0);
        J.ClassDeclaration a = cu.getClasses().get(0);
        JavaType.Variable names = ((J.VariableDeclarations) a.getBody().getStatements().get(0)).getVariables().get(0).getVariableType();
        assertEquals("java.util.List<java.lang.String>", names.getType().toString());
        assertSame(a.getType(), names.getOwner(), "a type written twice is read back as one instance");
        J.MethodDeclaration size = (J.MethodDeclaration) a.getBody().getStatements().get(1);
        assertTrue(TypeUtils.isOfClassType(size.getMethodType().getDeclaringType(), "p.A"));
        assertTrue(read.get(1).getMarkers().findFirst(MavenResolutionResult.class).isPresent());
    }

    @Test
    void sameNamedFieldsOfDifferentTypesKeepTheirTypesInSharedTypeCache() {
        TypeCacheVisitor typeCache = new TypeCacheVisitor(new JavaTypeVariants());
        typeCache.visitType(new JavaType.Variable(null, 0, "x", JavaType.ShallowClass.build("p.A"), JavaType.Primitive.Int, null), 0);
        JavaType.Variable x = (JavaType.Variable) typeCache.visitType(
                new JavaType.Variable(null, 0, "x", JavaType.ShallowClass.build("p.A"), JavaType.Primitive.String, null), 0);
        assertEquals(JavaType.Primitive.String, x.getType());
    }

    @Test
    void streamIsCutIntoSegmentsAndIteratorSkipsRestOfLst(@TempDir Path dir) {
        List<SourceFile> sources = parse();
        List<File> lsts = TreeSerializer.builder().segmentSize(2).build()
                .write(Stream.concat(sources.stream(), sources.stream()), dir);
        assertEquals(2, lsts.size());

        SourceFileBuffer buffer = new SourceFileBuffer(Map.of("repo", lsts.stream().map(File::toPath).toList()), Map.of(),
                LstMetadata.defaults(), StreamReadConstraints.defaults(), StreamWriteConstraints.defaults(), 0L);
        // the first LST is read into memory, the second one stays on disk
        buffer.buffer(1);
        SourceFileIterator it = buffer.iterator(false);
        assertEquals(sources.get(0).getSourcePath(), it.nextSourceFile().getSourcePath());
        assertEquals(0, it.getCurrentLstIndex());
        it.skipCurrentLst();
        assertEquals(sources.get(0).getSourcePath(), it.nextSourceFile().getSourcePath());
        assertEquals(1, it.getCurrentLstIndex());
        assertEquals(sources.get(1).getSourcePath(), it.nextSourceFile().getSourcePath());
        assertFalse(it.hasNext());
    }

    @Test
    void stylesRoundTripAndUnknownStylesAreDropped(@TempDir Path dir) throws Exception {
        TreeSerializer serializer = TreeSerializer.builder().build();
        NamedStyles styles = new NamedStyles(org.openrewrite.Tree.randomId(), "team", "Team", null, java.util.Set.of(),
                List.of(org.openrewrite.java.style.IntelliJ.tabsAndIndents()));
        serializer.writeStyles(styles, dir);
        File file = dir.resolve("team.styles").toFile();
        assertEquals(styles.getStyles(), serializer.readStyles(file).getStyles());

        // a style class the reader doesn't have
        String smile = new String(serializer.getMapper().writeValueAsBytes(styles), StandardCharsets.ISO_8859_1)
                .replace("org.openrewrite.java.style.TabsAndIndentsStyle", "com.example.missings.style.TabsAndIndentsStyle");
        NamedStyles read = serializer.getMapper().readValue(smile.getBytes(StandardCharsets.ISO_8859_1), NamedStyles.class);
        assertEquals("team", read.getName());
        assertTrue(read.getStyles().isEmpty());
    }
}
