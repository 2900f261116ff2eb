#!/usr/bin/env python3
"""Works out which first-commit files compile, and writes that set into the build.

Run from the checkout after a part has been joined: python3 .ci/build-set.py
It compiles src/main/java (the licensing copies that are not built left out) without a source
path, drops every file with an error and compiles again until nothing fails. What is left is the
compiled set: pom.xml excludes the rest and README.md lists each excluded file with why.
"""
import csv, os, re, subprocess, sys, tempfile

top = subprocess.run(['git', 'rev-parse', '--show-toplevel'], capture_output=True, text=True, check=True).stdout.strip()
os.chdir(top)
SRC = 'src/main/java/'
COPIES = os.path.join(top, '..', 'shared', 'map', 'licensing-copies.tsv')
if not os.path.exists(COPIES):
    COPIES = '/work/shared/map/licensing-copies.tsv'

subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt'], check=True,
               stdout=subprocess.DEVNULL)
cp = open('target/cp.txt').read().strip()
lombok = [p for p in cp.split(':') if '/lombok/' in p][0]

files = sorted(os.path.join(d, f)[len(SRC):] for d, _, fs in os.walk(SRC) for f in fs
               if f.endswith('.java') and not f.endswith('.2.java'))
copies = {}
with open(COPIES) as f:
    for row in csv.DictReader(f, delimiter='\t'):
        if row['chosen'].startswith('no'):
            copies[row['file']] = row['distinct-role']
chosen = {}
with open(COPIES) as f:
    for row in csv.DictReader(f, delimiter='\t'):
        if row['chosen'].startswith('yes'):
            chosen[row['distinct-role'].split()[0]] = row['file']

work = tempfile.mkdtemp()
stubs_out = os.path.join(work, 'stubs')
stub_files = [os.path.join(d, f) for d, _, fs in os.walk('stubs') for f in fs if f.endswith('.java')]
subprocess.run(['javac', '-nowarn', '-d', stubs_out, '-cp', cp, *stub_files], check=True)
empty = os.path.join(work, 'empty')
os.makedirs(empty)
candidates = [f for f in files if f not in copies]
errors = {}
while True:
    listing = os.path.join(work, 'files.txt')
    # Without should-stop, javac skips annotation processing once any file fails, so every file
    # using Lombok would fail in that pass and be left out with the broken ones.
    with open(listing, 'w') as out:
        out.write('\n'.join(SRC + f for f in candidates) + '\n')
    run = subprocess.run(['javac', '-J-Xmx6g', '-nowarn', '-d', os.path.join(work, 'out'), '-cp', cp + ':' + stubs_out,
                          '-processorpath', lombok, '-sourcepath', empty, '-Xmaxerrs', '1000000', '-XDshould-stop.ifError=FLOW',
                          '@' + listing], capture_output=True, text=True)
    bad = {}
    for m in re.finditer(r'^' + re.escape(SRC) + r'(\S+\.java):\d+: error: (.*)\n(?:.*\n){2}(?:\s+symbol:\s+(.*))?', run.stderr, re.M):
        bad.setdefault(m.group(1), m.group(2) + (': ' + m.group(3) if m.group(3) else ''))
    # A file whose imports fail can stop lombok for the whole run, and then the lombok files fail
    # as well: while some imports fail, drop only those files and judge the rest in the next round.
    imports = {m.group(1) for m in re.finditer(r'^' + re.escape(SRC) + r'(\S+\.java):\d+: error: .*\n\s*import ',
                                               run.stderr, re.M)}
    if imports:
        bad = {f: e for f, e in bad.items() if f in imports}
    if not bad:
        if run.returncode != 0:
            sys.exit(run.stderr)
        break
    if not errors:
        first = run.stderr
        with open('target/errors.txt', 'w') as out:
            out.write(first)
        print(f'{len(re.findall(r": error: ", first))} javac errors when every candidate is compiled '
              f'(target/errors.txt); a file joins when it and all it references compile')
    errors.update(bad)
    candidates = [f for f in candidates if f not in bad]

out_set = [f for f in files if f not in candidates]
print(f'{len(candidates)} of {len(files)} files compile; {len(out_set)} left out '
      f'({sum(1 for f in out_set if f in copies)} licensing copies)')

pom = open('pom.xml').read()
lines = ''.join(f'            <exclude>{f}</exclude>\n' for f in out_set)
pom = re.sub(r'(<!-- left-out:begin -->\n).*?\s*(<!-- left-out:end -->)', lambda m: m.group(1) + lines + '            ' + m.group(2),
             pom, flags=re.S)
open('pom.xml', 'w').write(pom)

# Files left out on purpose, with the reason (the others show their first javac error).
kept_out = {
    'com/solrirel/licensing/client/ActivationService.java':
        'left out on purpose: it fakes an activation that always succeeds, which would pass the licence check',
    'com/solrirel/model/algorithm/data/output/PlsAlgorithmOutputAssembler.java':
        'left out: nothing calls it; it repeats what `LicenseServerSettingsFactory` and '
        '`ConstructResult.computeQualityCriteria` do (which `PlsAlgorithm` uses), through ~70 members that exist nowhere',
}

def why(f):
    if f in kept_out:
        return kept_out[f]
    if f in copies:
        role = copies[f].split()[0]
        return f'copy of licensing role {role}; the built copy is `{chosen.get(role, "?")}`'
    return 'does not compile yet: ' + errors.get(f, 'uses a file that does not compile yet').replace('|', '\\|')

# Tests that don't compile against the compiled set wait outside the test build.
test_src = 'src/test/java/'
tests = sorted(os.path.join(d, f)[len(test_src):] for d, _, fs in os.walk(test_src) for f in fs if f.endswith('.java'))
junit = subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.includeScope=test',
                        '-Dmdep.outputFile=target/cp-test.txt'], check=True, stdout=subprocess.DEVNULL)
test_cp = open('target/cp-test.txt').read().strip() + ':' + os.path.join(work, 'out') + ':' + stubs_out
test_ok = list(tests)
while test_ok:
    run = subprocess.run(['javac', '-nowarn', '-d', os.path.join(work, 'test-out'), '-cp', test_cp, '-processorpath', lombok,
                          '-sourcepath', empty, *[test_src + t for t in test_ok]], capture_output=True, text=True)
    bad = set(re.findall(r'^' + re.escape(test_src) + r'(\S+\.java):\d+: error', run.stderr, re.M))
    if not bad:
        break
    test_ok = [t for t in test_ok if t not in bad]
test_out = [t for t in tests if t not in test_ok]
print(f'{len(test_ok)} of {len(tests)} test files compile against it')
pom = open('pom.xml').read()
lines = ''.join(f'            <testExclude>{t}</testExclude>\n' for t in test_out)
pom = re.sub(r'(<!-- test-left-out:begin -->\n).*?\s*(<!-- test-left-out:end -->)', lambda m: m.group(1) + lines + '            ' + m.group(2),
             pom, flags=re.S)
open('pom.xml', 'w').write(pom)

readme = open('README.md').read()
table = '| file | why |\n|---|---|\n' + ''.join(f'| `{f}` | {why(f)} |\n' for f in out_set)
readme = re.sub(r'(<!-- left-out:begin -->\n).*?(<!-- left-out:end -->)', lambda m: m.group(1) + table + m.group(2),
                readme, flags=re.S)
open('README.md', 'w').write(readme)
