#!/usr/bin/env python3
"""PLACEHOLDER ART. Writes the icon-only buttons' images (RES_DIR/drawable-xhdpi/<name>.png, RGBA PNGs, as a
RemoteViews needs real images): for each, one solid shape in a colour that tells it apart with the button's
word on it, in a font the machine has (a TrueType file, its simple glyphs read here):
- widget_refresh_placeholder, widget_configuration_placeholder: the widgets' refresh and settings buttons
  (iv_refresh, iv_configuration; the forecast widget's btn_refresh, btn_configuration). Outside the device
  theme WidgetBinder tints them with the text colour (ImageView.setColorFilter, which paints every opaque
  pixel), so a transparent rim is cut around their word's letters, which then still show.
- back_placeholder, location_voice_placeholder, location_clear_placeholder: the location search bar's
  buttons and the sky cutout page's back button; overflow_{refresh,alarm,surprise}_placeholder: the
  overflow menu's top row (a disc, a square, a bar).
- mainui_ic_play, mainui_ic_pause: the radar's play button, showing pause while it plays; alert_live_placeholder, alert_expand_placeholder: a weather alert's
  live and expand icons (AlertViewBinder tints the live one, so it has the rim).
- ic_share_grey600_24dp, mainui_ic_add, mainui_ic_manage, mainui_ic_random: the landscape card's bar actions (Share,
  Delete, Erase the sky, Surprises; ListDialogs.getActionIconRes), which the card tints white (DrawableCompat.setTint)
  on its dark bar: their word is cut out of the shape ('cut'), so it shows in the bar's colour. 64 px, the most an
  action on a bar shows (32dp).
- ic_settings_white_24dp: the TV navigation's settings orb (NavigationFragment's settings_button, its icon shown
  at its own size on the orb's 52dp disc), a white disc with its word.
- tv_menu_{delete,move_up,move_down,extra}_placeholder: the TV navigation's place menu (LocationMenuView's
  delete, move up, move down and extra buttons).
Each word is painted black or white, whichever stands out more on the shape.
Usage: placeholder_buttons.py [RES_DIR] [FONT.ttf]"""
import pathlib, struct, sys, zlib

FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf'
# name: (width, height in px, shape, colour, word, a transparent rim around the word, or 'cut': the word transparent)
BUTTONS = {
    'widget_refresh_placeholder': (96, 48, 'bar', 0x1565C0, 'Update', True),
    'widget_configuration_placeholder': (96, 48, 'bar', 0x2E7D32, 'Settings', True),
    'back_placeholder': (80, 80, 'square', 0x00897B, 'Back', False),
    'location_voice_placeholder': (80, 80, 'disc', 0xE53935, 'Voice', False),
    'location_clear_placeholder': (80, 80, 'square', 0x757575, 'Clear', False),
    'overflow_refresh_placeholder': (88, 88, 'disc', 0x1E88E5, 'Update', False),
    'overflow_alarm_placeholder': (80, 80, 'square', 0xFB8C00, 'Alarm', False),
    'overflow_surprise_placeholder': (96, 48, 'bar', 0x8E24AA, 'Surprise', False),
    'mainui_ic_play': (80, 80, 'disc', 0x43A047, 'Play', False),
    'mainui_ic_pause': (80, 80, 'disc', 0xF4511E, 'Pause', False),
    'alert_live_placeholder': (48, 48, 'square', 0x6A9343, 'Live', True),
    'alert_expand_placeholder': (48, 48, 'square', 0x546E7A, 'More', False),
    'ic_share_grey600_24dp': (64, 64, 'square', 0x757575, 'Share', 'cut'),
    'mainui_ic_add': (64, 64, 'square', 0x757575, 'Delete', 'cut'),
    'mainui_ic_manage': (64, 64, 'square', 0x757575, 'Erase', 'cut'),
    'mainui_ic_random': (64, 64, 'square', 0x757575, 'Surprise', 'cut'),
    'ic_settings_white_24dp': (88, 88, 'disc', 0xFFFFFF, 'Settings', False),
    'tv_menu_delete_placeholder': (144, 48, 'bar', 0xE53935, 'Delete', False),
    'tv_menu_move_up_placeholder': (144, 48, 'bar', 0x1E88E5, 'Move up', False),
    'tv_menu_move_down_placeholder': (144, 48, 'bar', 0x3949AB, 'Move down', False),
    'tv_menu_extra_placeholder': (144, 48, 'bar', 0x757575, 'Extra', False),
}
S = 4  # samples a pixel side

class Font:
    def __init__(self, path):
        d = self.d = pathlib.Path(path).read_bytes()
        self.t = {d[12 + 16 * i:16 + 16 * i].decode('latin-1'): struct.unpack_from('>I', d, 20 + 16 * i)[0]
                  for i in range(struct.unpack_from('>H', d, 4)[0])}
        self.em = struct.unpack_from('>H', d, self.t['head'] + 18)[0]
        self.long_loca = struct.unpack_from('>h', d, self.t['head'] + 50)[0]
        self.metrics = struct.unpack_from('>H', d, self.t['hhea'] + 34)[0]
        cmap = self.t['cmap']
        for i in range(struct.unpack_from('>H', d, cmap + 2)[0]):
            pid, eid, off = struct.unpack_from('>HHI', d, cmap + 4 + 8 * i)
            if (pid, eid) == (3, 1):
                self.sub = cmap + off

    def glyph(self, ch):  # format 4 cmap lookup
        d, s, c = self.d, self.sub, ord(ch)
        n = struct.unpack_from('>H', d, s + 6)[0] // 2
        for i in range(n):
            end, start = struct.unpack_from('>H', d, s + 14 + 2 * i)[0], struct.unpack_from('>H', d, s + 16 + 2 * n + 2 * i)[0]
            if start <= c <= end:
                delta, ro = struct.unpack_from('>hH', d, s + 16 + 4 * n + 2 * i)[0], struct.unpack_from('>H', d, s + 16 + 6 * n + 2 * i)[0]
                if ro == 0:
                    return (c + delta) & 0xFFFF
                return (struct.unpack_from('>H', d, s + 16 + 6 * n + 2 * i + ro + 2 * (c - start))[0] + delta) & 0xFFFF
        return 0

    def advance(self, g):
        return struct.unpack_from('>H', self.d, self.t['hmtx'] + 4 * min(g, self.metrics - 1))[0]

    def contours(self, g):  # lists of (x, y, on curve) in font units
        d, loca = self.d, self.t['loca']
        at = (struct.unpack_from('>I', d, loca + 4 * g)[0] if self.long_loca else 2 * struct.unpack_from('>H', d, loca + 2 * g)[0])
        nxt = (struct.unpack_from('>I', d, loca + 4 * g + 4)[0] if self.long_loca else 2 * struct.unpack_from('>H', d, loca + 2 * g + 2)[0])
        if at == nxt:
            return []
        p = self.t['glyf'] + at
        n = struct.unpack_from('>h', d, p)[0]
        assert n >= 0, 'composite glyph %d' % g
        ends = struct.unpack_from('>%dH' % n, d, p + 10)
        p += 10 + 2 * n
        p += 2 + struct.unpack_from('>H', d, p)[0]
        flags = []
        while len(flags) <= ends[-1]:
            f = d[p]; p += 1
            flags.append(f)
            if f & 8:
                flags += [f] * d[p]; p += 1
        coords = []
        for short, same in ((2, 16), (4, 32)):
            v, out = 0, []
            for f in flags:
                if f & short:
                    v += d[p] if f & same else -d[p]; p += 1
                elif not f & same:
                    v += struct.unpack_from('>h', d, p)[0]; p += 2
                out.append(v)
            coords.append(out)
        pts = [(x, y, f & 1) for x, y, f in zip(coords[0], coords[1], flags)]
        return [pts[a:b + 1] for a, b in zip((0,) + tuple(e + 1 for e in ends), ends)]

def flatten(pts):  # a closed quadratic contour as a polygon
    full = []   # with the on-curve points implied between two off-curve ones
    for a, b in zip(pts, pts[1:] + pts[:1]):
        full.append(a)
        if not a[2] and not b[2]:
            full.append(((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, 1))
    k = next(i for i, q in enumerate(full) if q[2])
    full = full[k:] + full[:k] + [full[k]]
    out, i = [full[0][:2]], 1
    while i < len(full):
        if full[i][2]:
            out.append(full[i][:2]); i += 1
            continue
        (x0, y0), (cx, cy, _), (x1, y1, _) = out[-1], full[i], full[i + 1]
        out += [((1 - t) ** 2 * x0 + 2 * t * (1 - t) * cx + t * t * x1, (1 - t) ** 2 * y0 + 2 * t * (1 - t) * cy + t * t * y1)
                for t in (k / 8 for k in range(1, 9))]
        i += 2
    return out[:-1]

def text_edges(font, word, w, h, room):
    """The word's outline edges in pixels, centred in w x h, at the size that fits room x room / 2."""
    glyphs = [font.glyph(c) for c in word]
    width = sum(font.advance(g) for g in glyphs)
    size = min(room / width, room / 2 / (0.73 * font.em))   # 0.73 em: the capitals' height
    x, base = (w - width * size) / 2, (h + 0.73 * font.em * size) / 2
    edges = []
    for g in glyphs:
        for c in font.contours(g):
            poly = [(x + px * size, base - py * size) for px, py in flatten(c)]
            edges += list(zip(poly, poly[1:] + poly[:1]))
        x += font.advance(g) * size
    return edges

def text_mask(edges, w, h):  # nonzero fill, S x S samples a pixel
    cov = [[0] * w for _ in range(h)]
    for sy in range(h * S):
        y = (sy + 0.5) / S
        xs = sorted((x0 + (y - y0) * (x1 - x0) / (y1 - y0), 1 if y1 > y0 else -1)
                    for (x0, y0), (x1, y1) in edges if min(y0, y1) <= y < max(y0, y1))
        wind = 0
        for (xa, d), (xb, _) in zip(xs, xs[1:]):
            wind += d
            if wind:
                for sx in range(max(0, int(xa * S + 0.5)), min(w * S, int(xb * S + 0.5))):
                    cov[sy // S][sx // S] += 1
    return [[c / (S * S) for c in row] for row in cov]

def inside(shape, x, y, w, h):
    if shape == 'disc':
        return (x - w / 2) ** 2 + (y - h / 2) ** 2 <= (min(w, h) / 2) ** 2
    r = h / 2 if shape == 'bar' else 0   # the bar's round ends
    dx, dy = max(r - x, x - (w - r), 0), max(r - y, y - (h - r), 0)
    return dx * dx + dy * dy <= r * r if r else True

def png(w, h, rows):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(v for px in row for v in px) for row in rows)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

def button(font, w, h, shape, colour, word, rim):
    rgb = [(colour >> s) & 255 for s in (16, 8, 0)]
    lum = sum(k * (c / 255) ** 2.2 for k, c in zip((0.2126, 0.7152, 0.0722), rgb))
    ink = 0 if lum > 0.18 else 255   # black or white word, whichever stands out more
    # the room the word fits in: the shape's inner square for a disc or square, the bar's middle part
    room = w - 0.6 * h if shape == 'bar' else (0.7 if shape == 'disc' else 0.84) * min(w, h)
    t = text_mask(text_edges(font, word, w, h, room), w, h)
    # the rim: the letters grown by 1 px, less the letters
    grown = [[max(t[j][i] for j in range(max(0, y - 1), min(h, y + 2)) for i in range(max(0, x - 1), min(w, x + 2)))
              for x in range(w)] for y in range(h)] if rim is True else t
    rows = []
    for y in range(h):
        row = []
        for x in range(w):
            a = sum(inside(shape, x + (i + 0.5) / S, y + (j + 0.5) / S, w, h) for i in range(S) for j in range(S)) / (S * S)
            row.append([round(c + (ink - c) * t[y][x]) for c in rgb] + [round(255 * a * (1 - grown[y][x] + (rim != 'cut') * t[y][x]))])
        rows.append(row)
    return png(w, h, rows)

if __name__ == '__main__':
    res = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else 'src/main/res')
    font = Font(sys.argv[2] if len(sys.argv) > 2 else FONT)
    out = res / 'drawable-xhdpi'
    out.mkdir(parents=True, exist_ok=True)
    for name, spec in BUTTONS.items():
        (out / (name + '.png')).write_bytes(button(font, *spec))
