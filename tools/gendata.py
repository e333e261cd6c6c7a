#!/usr/bin/env python3
"""The project's data generator: writes the game's binary resources into src/main/resources.

Run: python3 tools/gendata.py   (Python 3, standard library only; not part of the game jar)
Files are big-endian, as java.io.DataInputStream reads them.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- helpers ---------------------------------------------------------------------------

def png(w, h, rgb):
    """PNG bytes of a w x h image of one colour rgb (0xRRGGBB): colour type 2, 8 bit."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))

def image(w, h, rgb):
    """readImage record (flags 0, short length, PNG bytes) of a plain image."""
    data = png(w, h, rgb)
    return b'\0' + struct.pack('>h', len(data)) + data

def none():
    """readImage record meaning 'no image'."""
    return b'\x80'

def utf(s):
    """Bytes of DataOutputStream.writeUTF(s): modified UTF-8 with a 2-byte length."""
    u = s.encode('utf-16-be')
    b = bytearray()
    for c in struct.unpack('>%dH' % (len(u) // 2), u):
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | c >> 6, 0x80 | c & 63])
        else:
            b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63])
    return struct.pack('>H', len(b)) + bytes(b)

def short(v):
    """Java short bytes of v, wrapped to 16 bits."""
    return struct.pack('>h', (v + 0x8000) % 0x10000 - 0x8000)

def write(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# Game colours 0-3: blue, green, red, yellow.
COLOURS = [0x2060E0, 0x20B040, 0xE02020, 0xF0D020]

# ---- /li and /l<index>: languages, strings and help texts --------------------------------
# One entry per language in GameScreen2.localeTags order: code, flag colour, title colour,
# version prefix, game title, 59 strings, 18 help texts. '|' breaks a line; no '~' nor U+00B0.

LANGUAGES = [
    (0, 0x203080, 0x3050B0, 'Version', 'Colour Maze', [
        'English', 'New game', 'Continue', 'Settings', 'About', 'Version', 'Exit', 'Enable sound?',
        '', '', '', '', 'Resume', '', '',
        'Are you sure?', 'Leave the game for the main menu?',
        'Volume', 'Vibration', 'Language', 'Reset progress', 'On', 'Off', 'High scores',
        'Sound', 'Music', 'Effects', 'Both', 'Main menu',
        'Game paused.|Press OK to continue.', 'Please turn the phone to landscape.',
        'Restart level', 'Loading...', 'Press OK', 'The exit is open!', 'Level',
        'Level complete', 'Collected', 'Time', 'Perfect!', 'Total', 'Get ready', 'Collect',
        'Blue', 'Green', 'Red', 'Yellow',
        'Start a new game? Your progress will be lost.', 'Select level',
        'No levels unlocked yet.', 'Congratulations! You have finished all levels.',
        'Game over', 'Press OK to try the level again, or the right soft key to leave for the main menu.',
        'BUY', 'Thank you for playing the full version!', 'Buy',
        'Buy the full game from the main menu.', 'Buy the full game now?',
        'That was the demo. Buy the full game to play all levels!'], [
        'Collect the crates of the level\'s colours. When you have enough of both, run to the exit!',
        'Bonus crates give you extra points. Grab them when you can!',
        'You collect only crates of your current colour. The others stay where they are.',
        'LEFT and RIGHT turn the whole board. FIRE swaps your colour.',
        'Welcome! This first level shows you how to play.',
        'Watch the clock: when the time runs out, the game is over.',
        'Blue crates are collected while you are blue.',
        'Red crates are collected while you are red. Being red also lets you break breakable crates.',
        'Green crates are collected while you are green.',
        'Yellow crates are collected while you are yellow.',
        'This gives you an extra life.',
        'With this power-up you collect crates of every colour for a while.',
        'Bonus time adds seconds to the clock.',
        'The shield protects you for a short time. It flashes before it runs out.',
        'This power-up clears all targets from the board.',
        'Targets show up on teleporters. Keep clear of them when one counts down!',
        'Well done! You finished your first level.',
        'Watch out for lasers! Wait for a gap, then run through.']),
    (1, 0xD0D0E0, 0xB03030, 'Verze', 'Colour Maze', [
        'Čeština', 'Nová hra', 'Pokračovat', 'Nastavení', 'O hře', 'Verze', 'Konec', 'Zapnout zvuk?',
        '', '', '', '', 'Zpět do hry', '', '',
        'Jste si jisti?', 'Opustit hru a přejít do hlavního menu?',
        'Hlasitost', 'Vibrace', 'Jazyk', 'Smazat postup', 'Zapnuto', 'Vypnuto', 'Nejlepší skóre',
        'Zvuk', 'Hudba', 'Efekty', 'Obojí', 'Hlavní menu',
        'Hra je pozastavena.|Pokračujte stiskem OK.', 'Otočte prosím telefon na šířku.',
        'Hrát úroveň znovu', 'Načítání...', 'Stiskněte OK', 'Východ je otevřený!', 'Úroveň',
        'Úroveň dokončena', 'Sebráno', 'Čas', 'Perfektní!', 'Celkem', 'Připravte se', 'Seberte',
        'Modrá', 'Zelená', 'Červená', 'Žlutá',
        'Začít novou hru? Dosavadní postup bude ztracen.', 'Vybrat úroveň',
        'Zatím není odemčena žádná úroveň.', 'Gratulujeme! Dokončili jste všechny úrovně.',
        'Konec hry', 'Stiskem OK hrajete úroveň znovu, pravou funkční klávesou se vrátíte do hlavního menu.',
        'KOUPIT', 'Děkujeme, že hrajete plnou verzi!', 'Koupit',
        'Plnou verzi hry si můžete koupit v hlavním menu.', 'Koupit plnou verzi hry?',
        'To bylo demo. Kupte si plnou verzi a hrajte všechny úrovně!'], [
        'Seberte bedny v barvách úrovně. Až budete mít dost od obou, běžte k východu!',
        'Bonusové bedny dávají body navíc. Sbírejte je, kdykoli můžete!',
        'Sbírat můžete jen bedny své současné barvy. Ostatní zůstanou na místě.',
        'VLEVO a VPRAVO otáčí celým hracím polem. FIRE mění vaši barvu.',
        'Vítejte! V této první úrovni se naučíte hrát.',
        'Hlídejte čas: když vyprší, hra končí.',
        'Modré bedny sbíráte, když jste modří.',
        'Červené bedny sbíráte, když jste červení. Jako červení také rozbijete rozbitné bedny.',
        'Zelené bedny sbíráte, když jste zelení.',
        'Žluté bedny sbíráte, když jste žlutí.',
        'Tohle vám dá život navíc.',
        'S tímto bonusem chvíli sbíráte bedny všech barev.',
        'Bonusový čas přidá sekundy na hodiny.',
        'Štít vás chvíli chrání. Než vyprší, bliká.',
        'Tento bonus odstraní z hracího pole všechny terče.',
        'Terče se objevují na teleportech. Když odpočítávají, držte se dál!',
        'Výborně! Dokončili jste svou první úroveň.',
        'Pozor na lasery! Počkejte na mezeru a pak proběhněte.']),
    (2, 0x101010, 0xC09010, 'Version', 'Colour Maze', [
        'Deutsch', 'Neues Spiel', 'Weiterspielen', 'Einstellungen', 'Info', 'Version', 'Beenden',
        'Ton einschalten?', '', '', '', '', 'Fortsetzen', '', '',
        'Bist du sicher?', 'Spiel verlassen und zum Hauptmenü?',
        'Lautstärke', 'Vibration', 'Sprache', 'Fortschritt löschen', 'An', 'Aus', 'Bestenliste',
        'Ton', 'Musik', 'Effekte', 'Beides', 'Hauptmenü',
        'Spiel pausiert.|Drücke OK, um weiterzuspielen.', 'Bitte dreh das Telefon ins Querformat.',
        'Level neu starten', 'Lädt...', 'Drücke OK', 'Der Ausgang ist offen!', 'Level',
        'Level geschafft', 'Gesammelt', 'Zeit', 'Perfekt!', 'Gesamt', 'Mach dich bereit', 'Sammle',
        'Blau', 'Grün', 'Rot', 'Gelb',
        'Neues Spiel starten? Dein Fortschritt geht verloren.', 'Level wählen',
        'Noch keine Level freigeschaltet.', 'Glückwunsch! Du hast alle Level geschafft.',
        'Spiel vorbei', 'Drücke OK, um das Level zu wiederholen, oder die rechte Softtaste für das Hauptmenü.',
        'KAUFEN', 'Danke, dass du die Vollversion spielst!', 'Kaufen',
        'Kaufe die Vollversion im Hauptmenü.', 'Die Vollversion jetzt kaufen?',
        'Das war die Demo. Kaufe die Vollversion, um alle Level zu spielen!'], [
        'Sammle die Kisten in den Farben des Levels. Hast du genug von beiden, lauf zum Ausgang!',
        'Bonuskisten bringen Extrapunkte. Schnapp sie dir, wann immer du kannst!',
        'Du sammelst nur Kisten deiner aktuellen Farbe. Die anderen bleiben liegen.',
        'LINKS und RECHTS drehen das ganze Spielfeld. FEUER wechselt deine Farbe.',
        'Willkommen! In diesem ersten Level lernst du das Spiel.',
        'Achte auf die Uhr: Läuft die Zeit ab, ist das Spiel vorbei.',
        'Blaue Kisten sammelst du, solange du blau bist.',
        'Rote Kisten sammelst du, solange du rot bist. Als Rot zerbrichst du auch zerbrechliche Kisten.',
        'Grüne Kisten sammelst du, solange du grün bist.',
        'Gelbe Kisten sammelst du, solange du gelb bist.',
        'Das gibt dir ein Extraleben.',
        'Mit diesem Extra sammelst du eine Weile Kisten jeder Farbe.',
        'Bonuszeit gibt dir zusätzliche Sekunden.',
        'Der Schild schützt dich eine kurze Zeit. Bevor er endet, blinkt er.',
        'Dieses Extra entfernt alle Zielscheiben vom Spielfeld.',
        'Zielscheiben erscheinen auf Teleportern. Halte Abstand, wenn sie herunterzählen!',
        'Gut gemacht! Du hast dein erstes Level geschafft.',
        'Vorsicht, Laser! Warte auf eine Lücke und lauf dann durch.']),
]

def table(texts):
    """Strings table: short count, writeUTF strings, short sum of first chars of non-empty ones."""
    return (short(len(texts)) + b''.join(utf(t) for t in texts)
            + short(sum(ord(t[0]) for t in texts if t)))

def languages():
    flags, titles = b'', b''
    for i, (code, flag, title, version, name, strings, helps) in enumerate(LANGUAGES):
        assert len(strings) == 59 and len(helps) == 18, i
        assert not any(c in t for t in strings + helps for c in '~\u00b0'), i
        write('l%d' % i, utf(version) + utf(name) + table(strings) + table(helps))
        flags += image(48, 19, flag)
        titles += image(200, 36, title)
    write('li', bytes([len(LANGUAGES)] + [l[0] for l in LANGUAGES]) + flags + titles)

# ---- /i: logos and screen images ---------------------------------------------------------

def images():
    c = COLOURS
    recs = [(200, 80, 0xE06020), (200, 80, 0x20A0A0), (200, 80, 0xA040C0), None,  # 0-2 logos, 3 skipped
            (16, 16, 0xFFFFFF), (36, 18, 0x30C030), (36, 18, 0xC03030), (36, 18, 0x3070F0),  # [2]-[5]
            None, (36, 18, 0xC0C0C0), (24, 24, 0x182848), (64, 24, 0x404870), None,  # [6]-[10]
            (24, 24, 0xF080F0), (48, 48, 0x608060), (48, 48, 0x806060), (48, 48, 0x606080),
            (48, 48, 0x807050), (22, 240, 0x303040), (58, 240, 0x303040), (7, 68, 0xF04040)]  # [11]-[18]
    recs += [(4, 24, c[i]) for i in range(3)] + [(24, 6, c[i]) for i in range(4)] + [None]  # [19]-[26]
    recs += [(100, 18, dark(c[i], 0.6)) for i in range(4)] + [None, (16, 16, 0x505080)]  # [27]-[32]
    assert len(recs) == 35
    write('i', b''.join(image(*r) if r else none() for r in recs))


# ---- /r: sprite table (ResourceLoader.load) ----------------------------------------------
# kind -> animations; animation = (loops, frames); frame = (colour, width, height, delay[, flip]).

def dark(rgb, f):
    return sum(int((rgb >> s & 255) * f) << s for s in (16, 8, 0))

def shrink(rgb, sizes):
    return (False, [(rgb, n, n, 2) for n in sizes])

def crate(rgb):
    return [(True, [(rgb, 18, 18, 6), (dark(rgb, 0.8), 16, 16, 6)]), (True, [(dark(rgb, 0.45), 12, 12, 1)]),
            shrink(rgb, (14, 10, 6))]

def pickup(rgb):
    return [(True, [(rgb, 16, 16, 5), (dark(rgb, 0.7), 14, 14, 5)]), shrink(rgb, (12, 8, 4))]

SPRITES = [
    [(True, [(0xFFFFFF, 16, 16, 3), (0xE0E0E0, 14, 18, 3, 1)]),  # 0 player: run, colour-2 look
     (True, [(0xFF8080, 16, 16, 3), (0xFF6060, 14, 18, 3, 1)])],
    pickup(0xFF40A0),  # 1 extra life
    crate(COLOURS[0]), crate(COLOURS[1]), crate(COLOURS[2]),  # 2-4 crates of colours 0-2
    [(True, [(0xFFD700, 16, 16, 4), (0xFFF080, 14, 14, 4)]), (True, [(0xFFD700, 16, 16, 4)]),
     shrink(0xFFD700, (14, 10, 6))],  # 5 bonus crate
    crate(COLOURS[3]),  # 6 crate of colour 3
    pickup(0xC040FF), pickup(0x40E0E0), pickup(0xFF9020), pickup(0x80C0FF),  # 7-10 power-ups
    [(True, [(0x80C0FF, 24, 4, 4)]), (True, [(0x80C0FF, 24, 4, 3), (0, 0, 0, 3)])],  # 11 shield on player
    [(True, [(0x8B5A2B, 20, 20, 10)]), (True, [(0xC09060, 20, 20, 10)]), shrink(0x8B5A2B, (16, 10, 4))],  # 12
    [(True, [(0xFFFFFF, 20, 20, 4), (0x00FF00, 20, 20, 4)])],  # 13 exit
    [(True, [(0x202020, 16, 16, 5), (0xFF0000, 16, 16, 5)])],  # 14 bomb
    [(True, [(0xFF3030, 10, 10, 3), (0xFF8080, 8, 8, 3)])],  # 15 laser
    [(True, [(0x8000FF, 20, 20, 4), (0xC080FF, 14, 14, 4)])],  # 16 teleporter
    [(True, [(0x60A0FF, 24, 24, 6), (0x4080E0, 24, 24, 6)])],  # 17 help picture
    [(False, [(0xFFFF00, 120, 30, 9), (0xFFC000, 100, 24, 9), (0xFF8000, 80, 18, 9)])],  # 18 start
    [(True, [(0x2060E0, 6, 6, 4), (0x80A0FF, 6, 6, 4)])],  # 19 player marker
]

def sprites():
    b = bytearray([len(SPRITES)])
    for anims in SPRITES:
        b.append(len(anims))
        for loops, frames in anims:
            b += bytes([loops, len(frames)])
            for f in frames:
                b += struct.pack('>iBBBb', f[0], f[1], f[2], f[3], f[4] if len(f) > 4 else 0)
    write('r', bytes(b))

# ---- /0-/2: tile sets, one plain tile per cell type (0 trail, 1 wall, 2 floor, 3 solid) ---

def tiles():
    for c in range(3):
        fills = [dark(COLOURS[c], 0.35), dark(COLOURS[c], 0.65), 0x707888, 0x181818]
        palette = [0xFF000000 | f for f in fills] + [0xFF000000 | dark(f, 0.7) for f in fills]
        b = struct.pack('>HHH', 24 * len(fills), 24, len(palette)) + struct.pack('>%dI' % len(palette), *palette)
        for t in range(len(fills)):
            b += bytes(t + 4 if x in (0, 23) or y in (0, 23) else t for y in range(24) for x in range(24))
        write(str(c), b)

# ---- /d: trig table and levels; /m<level>: the maps ---------------------------------------
# Level: time, colour A, colour B, needed A, needed B, target interval, target chance,
# spawners (rate, row, col); map rows ('#' solid, '=' wall colour 3 crosses, '.' floor,
# 'S' start), then board records (kind, col, row[, rate for kind 17 targets]).

LEVELS = [
    (150, 0, 1, 3, 2, 120, 20, [(1, 11, 3)], [
        '################',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#.........##...#',
        '#..............#',
        '#.===..........#',
        '#..............#',
        '#..............#',
        '#..#...........#',
        '#..............#',
        '#......S.......#',
        '#..............#',
        '################'],
     [(2, 7, 10), (2, 7, 6), (2, 3, 3), (2, 12, 4), (2, 5, 12), (3, 10, 10), (3, 2, 7), (3, 12, 12),
      (5, 5, 5), (5, 10, 3), (1, 13, 8), (8, 2, 2), (13, 12, 2), (17, 9, 8, 1)]),
    (150, 0, 2, 3, 3, 90, 25, [(1, 5, 4), (-2, 10, 11)], [
        '################',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#...#..........#',
        '#..........===.#',
        '#..............#',
        '#..............#',
        '#..............#',
        '#..........#...#',
        '#..............#',
        '#..............#',
        '#......S.......#',
        '#..............#',
        '################'],
     [(2, 7, 10), (2, 3, 12), (2, 12, 2), (2, 9, 5), (4, 7, 4), (4, 2, 3), (4, 13, 8), (4, 10, 13),
      (6, 2, 9), (6, 13, 13), (7, 5, 8), (9, 9, 12), (10, 12, 11), (12, 3, 9), (12, 8, 8), (12, 11, 3),
      (14, 11, 7), (14, 4, 2), (16, 2, 13), (16, 13, 4), (13, 2, 1), (17, 5, 11, 2), (17, 10, 8, 1)]),
]

def levels():
    n = 64
    b = struct.pack('>H', n) + b''.join(
        struct.pack('>hh', round(math.cos(2 * math.pi * i / n) * 1024), round(math.sin(2 * math.pi * i / n) * 1024))
        for i in range(n))
    b += struct.pack('>H', len(LEVELS))
    for index, (time, colour_a, colour_b, needed_a, needed_b, interval, chance, spawners, rows, board) in enumerate(LEVELS):
        b += struct.pack('>hbbbbBbH', time, colour_a, colour_b, needed_a, needed_b, interval, chance, len(spawners))
        b += b''.join(struct.pack('>bbb', *s) for s in spawners)
        m = bytearray([len(rows)])
        for y, row in enumerate(rows):
            m += bytes({'=': 1, '.': 2, 'S': 2, '#': 3}[ch] for ch in row)
            if 'S' in row:
                start = (row.index('S') * 24 + 12, y * 24 + 12)
        m += struct.pack('>HH', *start) + bytes([len(board)])
        for kind, col, row, *rate in board:
            m += struct.pack('>BBHH', kind, 0, col * 24 + 13, row * 24 + 13)
            m += struct.pack('>bB', rate[0], 0) if kind == 17 else struct.pack('>bB', 9, 0)
        write('m%d' % index, bytes(m))
    write('d', b)

# ---- /p: effects. Patterns (ARGB colour, width, height); curves (pattern, then per channel
# 0 alpha, 1-3 red/green/blue, 4-5 width/height: age percent in and value percent out at
# both ends); tracks (curve, particles, interval, run, dx, dy ranges <<10, life range, layer).

PATTERNS = [(0xFFFFFFFF, 3, 3), (0xC04080FF, 6, 6), (0xFFFFE040, 4, 4), (0xFFFF6020, 10, 10),
            (0xFF40FF40, 4, 4), (0xFFFF60C0, 5, 5), (0xFFFFFFFF, 8, 8)]
FADE = {0: (0, 100, 100, 0)}
CURVES = [(0, FADE), (1, {0: (0, 100, 100, 0), 4: (0, 100, 100, 40), 5: (0, 100, 100, 40)}), (2, FADE),
          (3, {0: (50, 100, 100, 0), 4: (0, 60, 100, 200), 5: (0, 60, 100, 200)}),
          (4, {4: (0, 100, 100, 20), 5: (0, 100, 100, 20)}), (5, FADE),
          (6, {1: (0, 100, 100, 40), 3: (0, 100, 100, 160), 4: (0, 100, 100, 30), 5: (0, 100, 100, 30)})]
BURST = (-3072, 3072, -3072, 3072)
TRACKS = [(1, 1, 2, 0, (-256, 256, -256, 256), 10, 14, 0),  # 0 trail
          (0, 2, 0, 0, (-1024, 1024, -2048, 0), 6, 10, 1),  # 1 life lost (screen)
          (2, 6, 2, 6, BURST, 8, 12, 0), (5, 10, 0, 4, BURST, 6, 10, 0)]  # 2 hurt, 3 colour 2
TRACKS += [(4, 8, 0, 4, BURST, 6, 10, 0)] * 5  # 4-8 crate pickups
TRACKS += [(2, 12, 4, 12, (-4096, 4096, -4096, 4096), 8, 14, 1), (3, 12, 4, 8, BURST, 8, 14, 0),  # 9, 10
           (2, 8, 3, 6, BURST, 6, 10, 0), (5, 10, 3, 9, BURST, 8, 12, 0), (5, 10, 3, 9, BURST, 8, 12, 0),
           (6, 16, 20, 20, (-4096, 4096, -4096, 4096), 12, 18, 0)]  # 11 broken, 12 life, 13 power, 14 fireworks

def effects():
    b = bytearray([len(PATTERNS)]) + b''.join(struct.pack('>IBB', *p) for p in PATTERNS)
    b.append(len(CURVES))
    for pattern, channels in CURVES:
        b += struct.pack('>bb', pattern, sum(1 << c for c in channels))
        b += b''.join(struct.pack('>4h', *channels[c]) for c in sorted(channels))
    b.append(len(TRACKS))
    for curve, count, interval, run, v, life_a, life_b, layer in TRACKS:
        b += struct.pack('>4B4h3B', curve, count, interval, run, *v, life_a, life_b, layer)
    write('p', bytes(b))

# ---- /s: sounds 0-3 (music) and the effect channels of ids 4-13, as short MIDI clips -------

def midi(program, notes, length):
    """Format 0 MIDI file: one program, then each note for length ticks (96 per beat)."""
    t = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0' + bytes([program])
    for n in notes:
        t += bytes([0, 0x90, n, 100]) + bytes([0x80 | length >> 7, length & 127, 0x80, n, 0])
    t += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(t)) + t

MUSIC = [(0, [60, 64, 67, 72, 67, 64]), (80, [57, 60, 64, 60, 62, 65]), (33, [48, 55, 52, 55]), (11, [72, 71, 69, 67])]
EFFECTS = [(56, [72, 76, 79]), (58, [55, 50, 43]), (80, [40, 38]), (11, [79, 84]), (118, [36]),
           (13, [88]), (10, [67, 72]), (56, [72, 79, 84]), (115, [76]), (115, [69])]  # ids 4-13

def sounds():
    b = bytearray([len(MUSIC)])
    for program, notes in MUSIC:
        m = midi(program, notes, 48)
        b += struct.pack('>bH', 0, len(m)) + m
    b.append(len(EFFECTS))
    for program, notes in EFFECTS:
        m = midi(program, notes, 24)
        b += struct.pack('>bH', 0, len(m)) + m
    write('s', bytes(b))

def main():
    languages()
    images()
    sprites()
    tiles()
    levels()
    effects()
    sounds()

if __name__ == '__main__':
    main()
