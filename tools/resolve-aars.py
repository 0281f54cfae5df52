#!/usr/bin/env python3
"""Flatten AndroidX/Gradle-published dependencies for a plain Maven build.

AndroidX POMs are written for Gradle: they omit <type>aar</type> on many
dependencies, point at Kotlin-multiplatform "root" modules whose own artifact
is only a metadata stub, and pin siblings with exact ranges like [1.7.5].
Maven cannot resolve that graph, so this script walks it the way Gradle would
(highest version wins, artifact kind taken from the target POM's packaging,
KMP roots replaced by their -android/-jvm variant) and prints a flat list of
<dependency> elements, each with all transitive deps excluded, to paste into
pom.xml between the markers.  Re-run it only when top-level versions change.

usage: tools/resolve-aars.py android-deps.txt pom.xml
android-deps.txt lines: "<scope> group:artifact:version" (scope: compile|test),
or "exclude group:artifact" to leave a module out of the closure
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

REPO = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = {"m": "http://maven.apache.org/POM/4.0.0"}
SKIP_GROUPS = {"org.jetbrains.kotlin"}   # kotlin stdlib is pinned in the pom itself
SKIP = {("com.google.guava", "listenablefuture")}

def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

MISSING = set()
CENTRAL = "https://repo.maven.apache.org/maven2"

def _pom_project(d, gavs):
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
                   f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                   for g, a, v in gavs)
    path = os.path.join(d, "pom.xml")
    with open(path, "w") as f:
        f.write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                f'<groupId>tmp</groupId><artifactId>tmp</artifactId><version>0</version>'
                f'<dependencies>{deps}</dependencies></project>')
    return subprocess.run(["mvn", "-q", "-B", "-f", path, "dependency:resolve"],
                          stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL).returncode == 0

def fetch_poms(gavs):
    """Download missing POMs through Maven; the mirror here serves only some versions, so be tolerant."""
    gavs = sorted({x for x in gavs if x not in MISSING and not os.path.exists(pom_path(*x))})
    for g, a, v in gavs:   # plain download first: Maven refuses POMs whose own ranges it cannot meet
        os.makedirs(os.path.dirname(pom_path(g, a, v)), exist_ok=True)
        subprocess.run(["curl", "-sfo", pom_path(g, a, v), f"{CENTRAL}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"])
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not gavs:
        return
    with tempfile.TemporaryDirectory() as d:
        if _pom_project(d, gavs):
            return
    from concurrent.futures import ThreadPoolExecutor
    def one(x):
        with tempfile.TemporaryDirectory() as d:
            if not _pom_project(d, [x]):
                MISSING.add(x)
    with ThreadPoolExecutor(4) as ex:
        list(ex.map(one, gavs))

def vkey(v):
    out = []
    for p in re.split(r"[.\-]", v):
        if p.isdigit():
            out.append((2, int(p), ""))
        else:
            q = {"alpha": 0, "beta": 1, "rc": 2}.get(re.sub(r"\d+", "", p.lower()), 0)
            out.append((1, q, p))
    return out

def lower_bound(v):
    m = re.match(r"^[\[(]\s*([^,\])]*)", v)
    return m.group(1).strip() if m else v

def read_pom(g, a, v):
    """-> (packaging, dependencies, constraints).  Gradle exports its version constraints
    (e.g. "all of androidx.lifecycle at 2.8.3") as the POM's dependencyManagement."""
    root = ET.parse(pom_path(g, a, v)).getroot()
    packaging = (root.findtext("m:packaging", "jar", NS) or "jar").strip()
    props = {"project.version": v, "pom.version": v}
    for e in root.findall("m:properties/*", NS):
        props[e.tag.split("}")[1]] = (e.text or "").strip()
    def subst(x):
        return re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), x)
    def read(path, scopes):
        out = []
        for d in root.findall(path, NS):
            scope = d.findtext("m:scope", "compile", NS).strip()
            if scope not in scopes or d.findtext("m:optional", "false", NS).strip() == "true":
                continue
            gav = tuple(subst(d.findtext(f"m:{k}", "", NS).strip()) for k in ("groupId", "artifactId", "version"))
            if "${" in "".join(gav) or not gav[2]:
                if gav[0] not in SKIP_GROUPS: print(f"skipped {gav} in {g}:{a}:{v}", file=sys.stderr)
                continue
            out.append((gav[0], gav[1], lower_bound(gav[2])))
        return out
    return (packaging, read("m:dependencies/m:dependency", ("compile", "runtime")),
            read("m:dependencyManagement/m:dependencies/m:dependency", ("compile", "runtime")))

def closure(roots):
    best = {}                      # (g,a) -> version
    constraints = {}               # (g,a) -> version from dependencyManagement
    frontier = list(roots)
    while frontier:
        fetch_poms(frontier)
        nxt = []
        for g, a, v in frontier:
            if g in SKIP_GROUPS or (g, a) in SKIP:
                continue
            if (g, a) in best and vkey(best[(g, a)]) >= vkey(v):
                continue
            if (g, a, v) in MISSING or not os.path.exists(pom_path(g, a, v)):
                MISSING.add((g, a, v))
                continue
            best[(g, a)] = v
            _, deps, cons = read_pom(g, a, v)
            nxt.extend(deps)
            for cg, ca, cv in cons:
                if (cg, ca) not in constraints or vkey(cv) > vkey(constraints[(cg, ca)]):
                    constraints[(cg, ca)] = cv
        # a constraint upgrades a module that is in the graph anyway
        nxt += [(g, a, cv) for (g, a), cv in constraints.items()
                if ((g, a) in best and vkey(cv) > vkey(best[(g, a)]))
                or any((g, a) == (ng, na) and vkey(cv) > vkey(nv) for ng, na, nv in nxt)]
        frontier = [(g, a, v) for g, a, v in set(nxt)
                    if (g, a, v) not in MISSING and g not in SKIP_GROUPS and (g, a) not in SKIP
                    and not ((g, a) in best and vkey(best[(g, a)]) >= vkey(v))]
    for x in sorted(MISSING):
        print("not served (an older version is used): %s:%s:%s" % x, file=sys.stderr)
    out = {}
    for (g, a), v in best.items():
        packaging, deps, _ = read_pom(g, a, v)
        names = {(dg, da) for dg, da, _ in deps}
        if (g, a + "-android") in names or (g, a + "-jvm") in names:
            continue              # KMP root module: its own file is only metadata
        out[(g, a)] = (v, "aar" if packaging == "aar" else "jar")
    return out

def main():
    spec, pom = sys.argv[1], sys.argv[2]
    roots = {"compile": [], "test": []}
    for line in open(spec):
        line = line.split("#")[0].strip()
        if line:
            scope, gav = line.split()
            if scope == "exclude":          # e.g. a library the app ships its own copy of
                SKIP.add(tuple(gav.split(":")[:2]))
            else:
                roots[scope].append(tuple(gav.split(":")))
    text = open(pom).read()
    begin, end = "<!-- BEGIN resolve-aars.py -->", "<!-- END resolve-aars.py -->"
    outside = text[:text.index(begin)] + text[text.index(end):]
    SKIP.update(re.findall(r"<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>", outside))
    main_deps = closure(roots["compile"])
    all_deps = closure(roots["compile"] + roots["test"])
    lines = []
    for (g, a), (v, t) in sorted(all_deps.items()):
        scope = "" if (g, a) in main_deps else "<scope>test</scope>"
        typ = "<type>aar</type>" if t == "aar" else ""
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{scope}"
                     f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    i, j = text.index(begin) + len(begin), text.index(end)
    open(pom, "w").write(text[:i] + "\n" + "\n".join(lines) + "\n    " + text[j:])
    print(f"{len(lines)} dependencies ({sum(1 for x in all_deps.values() if x[1]=='aar')} aar)", file=sys.stderr)

main()
