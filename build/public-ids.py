#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each fixed resource id that the first commit's
yo.lib.mp.model.mp.R holds to its resource, where src/main/res has that resource, so that the
numbers in the code name resources of the kind the code expects."""
import os, re
base = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
src = open(os.path.join(base, 'src/main/java/yo/lib/mp/model/mp/R.java')).read()
res = os.path.join(base, 'src/main/res')
have = set()
for d in os.listdir(res):
    t = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        if t == 'values':
            for m in re.finditer(r'<(color|drawable|dimen|string|item)\b[^>]*name="([^"]+)"(?:[^>]*type="([^"]+)")?', open(os.path.join(res, d, f)).read()):
                have.add((m.group(3) or m.group(1), m.group(2)))
        else:
            have.add((t, f.split('.')[0]))
out = []
for cls, body in re.findall(r'class (\w+) \{(.*?)\n    \}', src, re.S):
    for name, value in re.findall(r'int (\w+) = (\d+);', body):
        if (cls, name) in have:
            out.append(f'    <public type="{cls}" name="{name}" id="0x{int(value):08x}"/>')
with open(os.path.join(res, 'values/public.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Made by build/public-ids.py: the fixed ids of yo.lib.mp.model.mp.R -->\n<resources>\n')
    f.write('\n'.join(out) + '\n</resources>\n')
print(len(out), 'pinned')
