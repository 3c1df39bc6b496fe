#!/usr/bin/env python3
"""Writes the level files src/main/resources/1, 2, ... in the layout TowerDefenseCanvas.loadNextLevel reads:
rowCount (u8); decorations (u16 count, then clip, column, row as u8); events (u16 count, then flags
as s16, kind, column, row as u8, sorted by row); pickups (u16 count, then type, column, row as u8,
sorted by row; row 0 applies at once); boss moves (u8, bits 1 sweep, 2 up and down, 4 charge);
boss image number (u8, 0 none); background and decoration set (s8)."""
import os
import struct

STRAIGHT, STILL, HOMING, AIMED, SIDEWAYS, SWING, SPREAD, FAST, BUNKER, BURST, HOMING_SHOTS = (
    1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024)
LEAD = 8


def level(rows, decorations, events, pickups, boss_moves, boss_image, scenery):
    # nothing is scheduled in the rows on screen when the level starts
    rows += LEAD
    decorations = [(c, x, y + LEAD) for c, x, y in decorations]
    events = [(f, k, x, y + LEAD) for f, k, x, y in events]
    pickups = [(t, x, y + LEAD if y else 0) for t, x, y in pickups]
    data = struct.pack(">BH", rows, len(decorations))
    data += b"".join(struct.pack(">BBB", *d) for d in decorations)
    data += struct.pack(">H", len(events))
    data += b"".join(struct.pack(">hBBB", *e) for e in sorted(events, key=lambda e: e[3]))
    data += struct.pack(">H", len(pickups))
    data += b"".join(struct.pack(">BBB", *p) for p in sorted(pickups, key=lambda p: p[2]))
    return data + struct.pack(">BBb", boss_moves, boss_image, scenery)


LEVELS = [
    level(48,
          [(0, 1, 3), (1, 5, 6), (2, 2, 12), (3, 4, 18), (5, 0, 24), (6, 4, 30), (7, 1, 38)],
          [(STRAIGHT, 1, 2, 4), (STRAIGHT, 2, 4, 5), (SIDEWAYS | STRAIGHT, 3, 3, 8),
           (AIMED, 0, 1, 10), (STILL, 9, 1, 11), (STRAIGHT, 10, 5, 12), (SWING | SPREAD, 4, 2, 14),
           (HOMING, 2, 5, 16), (AIMED | BURST, 11, 3, 17), (BUNKER, 5, 2, 19), (SPREAD, 12, 0, 20),
           (FAST | STRAIGHT, 1, 4, 22), (HOMING_SHOTS, 13, 4, 24), (SIDEWAYS | AIMED, 14, 1, 26),
           (STRAIGHT, 15, 5, 28), (SWING | HOMING_SHOTS, 6, 3, 30), (2 | AIMED, 16, 2, 32),
           (STRAIGHT, 7, 1, 34), (FAST, 17, 4, 36), (SPREAD | BURST, 18, 0, 38),
           (AIMED, 3, 5, 40)],
          [(0, 0, 0), (1, 3, 6), (4, 1, 13), (5, 5, 21), (7, 2, 27), (8, 4, 33), (2, 3, 39)],
          0, 0, 0),
    level(40,
          [(0, 0, 2), (4, 5, 7), (8, 2, 13), (1, 3, 20), (6, 4, 26)],
          [(STRAIGHT, 2, 1, 3), (SIDEWAYS | SPREAD, 4, 4, 6), (AIMED, 19, 2, 8),
           (HOMING | STRAIGHT, 1, 3, 10), (SWING | AIMED, 20, 5, 12), (BUNKER, 7, 1, 14),
           (HOMING_SHOTS | BURST, 21, 3, 16), (STRAIGHT, 0, 4, 18), (AIMED, 9, 0, 20),
           (FAST | SPREAD, 5, 2, 22), (STRAIGHT | AIMED, 14, 6, 24),
           (STRAIGHT, 8, 1, 30), (AIMED, 8, 2, 30), (SPREAD, 8, 3, 30)],
          [(3, 2, 4), (9, 4, 9), (10, 1, 15), (6, 3, 19), (0, 5, 23)],
          3, 2, 1),
]

if __name__ == "__main__":
    folder = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")
    for number, data in enumerate(LEVELS, 1):
        with open(os.path.join(folder, str(number)), "wb") as out:
            out.write(data)
