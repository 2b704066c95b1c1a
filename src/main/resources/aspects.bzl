# The aspect that `mod build` (step bazel, BuildBazelTask) and `mod-java build-bazel` (BuildBazel) copy to
# .moderne/aspects.bzl and pass to `bazel build` as //:.moderne/aspects.bzl%info_aspect. For a built Java or
# Kotlin target it writes <target name>-compilation_info.json beside the target's outputs (output group "jsons",
# which also builds the compile classpath). BuildBazelTask reads target, srcs, resources, compilation_classpath,
# javac_options, originating_rule and kind from it; BuildBazel reads rule_kind, sources, generated_sources,
# classpath, options and project_name.

def _info_aspect_impl(target, ctx):
    if JavaInfo not in target:
        return []
    label = target.label
    srcs = [f for s in getattr(ctx.rule.attr, "srcs", []) for f in s.files.to_list()]
    resources = [f.path for r in getattr(ctx.rule.attr, "resources", []) for f in r.files.to_list()]
    classpath = depset(transitive = [
        d[JavaInfo].transitive_compile_time_jars
        for d in getattr(ctx.rule.attr, "deps", [])
        if JavaInfo in d
    ])
    classpath_paths = [f.path for f in classpath.to_list()]
    options = getattr(ctx.rule.attr, "javacopts", [])
    info = ctx.actions.declare_file(label.name + "-compilation_info.json")
    ctx.actions.write(info, json.encode({
        "target": "//%s:%s" % (label.package, label.name),
        "originating_rule": "//%s:%s" % (label.package, label.name),
        "project_name": label.package + "/" + label.name if label.package else label.name,
        "kind": ctx.rule.kind,
        "rule_kind": ctx.rule.kind,
        "srcs": [f.path for f in srcs],
        "sources": [f.path for f in srcs if f.is_source],
        "generated_sources": [f.path for f in srcs if not f.is_source],
        "resources": resources,
        "compilation_classpath": classpath_paths,
        "classpath": classpath_paths,
        "javac_options": options,
        "options": options,
    }))
    return [OutputGroupInfo(jsons = depset([info], transitive = [classpath]))]

info_aspect = aspect(implementation = _info_aspect_impl)
