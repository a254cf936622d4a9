#!/usr/bin/env python3
"""Recomputes the compiler excludes in pom.xml: the largest set of source files that compiles now.

Run from the project's root after `mvn -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt`.
It compiles everything with javac, drops the files that report errors, and repeats until the rest compiles;
the dropped files are written between the EXCLUDES markers of pom.xml.
"""
import os, re, subprocess, sys, tempfile

ROOTS = ['src/main/java', 'stubs', 'target/generated-sources/r']
cp = open('target/cp.txt').read().strip() + os.pathsep + 'target/classes'
files = {}
for root in ROOTS:
    for d, _, names in os.walk(root):
        for n in names:
            if n.endswith('.java'):
                p = os.path.join(d, n)
                files[p] = os.path.relpath(p, root)
excluded = set()
err = re.compile(r'^(\S+\.java):\d+: error:', re.M)
while True:
    srcs = [p for p in files if p not in excluded]
    out = tempfile.mkdtemp()
    with open(os.path.join(out, 'args'), 'w') as f:
        f.write('\n'.join(srcs))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '--release', '17',
                        '-cp', cp, '-d', out, '@' + os.path.join(out, 'args')], capture_output=True, text=True)
    bad = {os.path.normpath(m) for m in err.findall(r.stdout + r.stderr)} - excluded
    print(f'{len(srcs)} files, {len(bad)} failing', file=sys.stderr)
    if r.returncode == 0:
        break
    if not bad:
        sys.exit('javac failed without naming a file:\n' + r.stderr[-3000:])
    excluded |= bad
lines = ''.join(f'            <exclude>{files[p]}</exclude>\n' for p in sorted(excluded, key=lambda p: files[p]))
pom = open('pom.xml').read()
pom = re.sub(r'(<!-- EXCLUDES-BEGIN[^\n]*\n).*?(\s*<!-- EXCLUDES-END)', lambda m: m.group(1) + lines.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(excluded)} excluded')
