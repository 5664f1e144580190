#!/usr/bin/env python3
"""Remakes the build list: from a whole-tree log (mvn -B -Pall compile, colours stripped) it keeps
out every file with errors, then compiles and drops the files that still fail (javac's too, which
the whole-tree log never shows), until the build passes. Rewrites excluded-sources.txt; RESUME=1
starts from the list as it stands. Then build/grow-tests.py does the same for the tests.
usage: python3 build/grow-list.py . target/all.log"""
import re, subprocess, sys, os
repo, log = sys.argv[1], sys.argv[2]
os.chdir(repo)
rx = re.compile(r'(?:e: (?:file://)?|\[ERROR\] )(/\S+?\.(?:kt|java))(?::\[|: \(|:)')
def errfiles(text):
    s = set()
    for line in text.splitlines():
        line = re.sub(r'\x1b\[[0-9;]*m', '', line)
        m = rx.search(line)
        if m and 'build-src/' in m.group(1):
            s.add(m.group(1).split('build-src/', 1)[1])
    return s
first = subprocess.run(['git','rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[-1]
files = subprocess.run(['git','ls-tree','-r','--name-only',first,'--','src/main/java'],capture_output=True,text=True).stdout.split()
files = [f for f in files if os.path.exists(f)]
# keep the reasons already written for entries that stay
keep = {}
cur = None
for line in open('excluded-sources.txt'):
    line = line.rstrip('\n')
    if line.startswith('#'): cur = line
    elif line.strip() and cur and 'not yet compiling' not in cur: keep[line.strip()] = cur
out = errfiles(open(log, errors='replace').read())
fixed = set(sys.argv[3:])  # extra paths forced out
def write(excl):
    with open('excluded-sources.txt','w') as f:
        groups = {}
        for e in sorted(excl):
            groups.setdefault(keep.get(e, '# not yet compiling with the rest'), []).append(e)
        for h, es in groups.items():
            f.write(h + '\n' + '\n'.join(es) + '\n')
extra = set(keep)  # entries listed with their own reason stay
excl = set(out) | (fixed & set(files)) | extra
if os.environ.get('RESUME'):
    excl |= set(l.strip() for l in open('excluded-sources.txt') if l.strip() and not l.startswith('#'))
for it in range(30):
    write(excl)
    r = subprocess.run(['mvn','-B','-q','-o','compile'],capture_output=True,text=True)
    open(f'target/grow-round-{it}.log','w').write(r.stdout + r.stderr)
    bad = errfiles(r.stdout + r.stderr)
    print(f'round {it}: {len(files)-len(excl)} in, {len(bad)} failing', flush=True)
    if r.returncode == 0:
        print('build passes'); break
    if not bad:
        print((r.stdout+r.stderr)[-3000:]); break
    excl |= bad
