#!/usr/bin/env python3
"""Finds the largest set of src/main/java files that compiles against stubs/ and writes the
rest into mods/pom.xml as compiler excludes (README: "Not yet in the build").
Run from the project's root after `mvn -q -pl stubs install`; JAVA_HOME names the JDK."""
import os, re, subprocess, sys, glob

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(root, 'src/main/java')
files = sorted(glob.glob(src + '/**/*.java', recursive=True))
subprocess.run(['mvn', '-q', '-B', '-f', os.path.join(root, 'pom.xml'), '-pl', 'stubs', '-am', 'install', '-DskipTests'], check=True)
subprocess.run(['mvn', '-q', '-B', '-f', os.path.join(root, 'mods/pom.xml'), 'dependency:build-classpath',
                '-Dmdep.outputFile=/tmp/excludes-cp'], check=True)
cp = open('/tmp/excludes-cp').read().strip()
javac = os.path.join(os.environ.get('JAVA_HOME', '/usr'), 'bin/javac')
out = '/tmp/excludes-classes'
os.makedirs(out, exist_ok=True)
excluded = set()
while True:
    todo = [f for f in files if f not in excluded]
    with open('/tmp/excludes-args', 'w') as a:
        a.write('\n'.join(todo))
    r = subprocess.run([javac, '--release', '21', '-proc:none', '-nowarn', '-Xmaxerrs', '100000', '-implicit:none',
                        '-sourcepath', '', '-cp', cp, '-d', out, '@/tmp/excludes-args'], capture_output=True, text=True)
    bad = {m for m in re.findall(r'^(/\S+\.java):\d+: error', r.stderr, re.M)}
    if r.returncode == 0 or not bad:
        if r.returncode != 0:
            sys.exit(r.stderr)
        break
    excluded |= bad
    print(f'{len(excluded)} excluded, {len(files) - len(excluded)} left', file=sys.stderr)
pom = os.path.join(root, 'mods/pom.xml')
text = open(pom).read()
lines = ''.join(f'            <exclude>{os.path.relpath(f, src)}</exclude>\n' for f in sorted(excluded))
text = re.sub(r'(<!-- EXCLUDES-BEGIN -->\n).*?(\s*<!-- EXCLUDES-END -->)', lambda m: m.group(1) + lines.rstrip('\n') + m.group(2), text, flags=re.S)
open(pom, 'w').write(text)
print(f'{len(files) - len(excluded)} of {len(files)} files in the build')
