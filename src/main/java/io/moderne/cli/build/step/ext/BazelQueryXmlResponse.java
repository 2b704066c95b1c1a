package io.moderne.cli.build.step.ext;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The output of {@code bazel query --output xml}: a {@code <query>} element holding one
 * {@code <rule class="..." name="//pkg:target">} per target found. Only the target names are read.
 */
@Data
@NoArgsConstructor
class BazelQueryXmlResponse {
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "rule")
    List<Rule> rule = new ArrayList<>();

    public List<Rule> getRule() {
        return rule == null ? List.of() : rule;
    }

    @Data
    @NoArgsConstructor
    static class Rule {
        @JacksonXmlProperty(isAttribute = true, localName = "name")
        String name;
    }
}
