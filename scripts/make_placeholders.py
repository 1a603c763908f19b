#!/usr/bin/env python3
"""Generate placeholder drawables (PNG) and sounds (WAV) under src/main/res. Standard library only."""
import colorsys
import math
import os
import struct
import wave
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res")
SIZE = 96


def write_png(path, pixels, size=SIZE):
    """pixels: function (x, y) -> (r, g, b, a) for pixel centres."""
    raw = bytearray()
    for y in range(size):
        raw.append(0)  # filter type None
        for x in range(size):
            raw.extend(pixels(x + 0.5, y + 0.5))

    def chunk(tag, data):
        body = tag + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    png = b"\x89PNG\r\n\x1a\n"
    png += chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
    png += chunk(b"IDAT", zlib.compress(bytes(raw), 9))
    png += chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(png)


def shape(inside, rgb):
    clear = (0, 0, 0, 0)
    colour = tuple(rgb) + (255,)
    return lambda x, y: colour if inside(x, y) else clear


def circle(x, y, r=44):
    c = SIZE / 2
    return (x - c) ** 2 + (y - c) ** 2 <= r * r


def square(x, y, m=14):
    return m <= x <= SIZE - m and m <= y <= SIZE - m


def rounded_square(x, y, m=6, r=20):
    lo, hi = m + r, SIZE - m - r
    dx = max(lo - x, 0, x - hi)
    dy = max(lo - y, 0, y - hi)
    return m <= x <= SIZE - m and m <= y <= SIZE - m and dx * dx + dy * dy <= r * r


def right_triangle(x, y, left=22, right=80, top=14, bottom=82):
    # points (left, top), (left, bottom), (right, middle)
    if x < left or x > right:
        return False
    mid = (top + bottom) / 2
    half = (bottom - top) / 2 * (right - x) / (right - left)
    return mid - half <= y <= mid + half


def write_wav(path, freq, seconds=0.3, rate=8000):
    n = int(seconds * rate)
    frames = bytearray()
    for i in range(n):
        # short fade in/out avoids clicks
        env = min(1.0, i / 200.0, (n - i) / 200.0)
        frames.append(int(128 + 100 * env * math.sin(2 * math.pi * freq * i / rate)))
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)  # 8-bit unsigned PCM
        w.setframerate(rate)
        w.writeframes(bytes(frames))


def main():
    drawable = os.path.join(RES, "drawable")
    raw = os.path.join(RES, "raw")
    os.makedirs(drawable, exist_ok=True)
    os.makedirs(raw, exist_ok=True)

    for i in range(1, 61):
        # hue spread over the 60; alternate brightness so neighbours differ more
        r, g, b = colorsys.hsv_to_rgb((i - 1) / 60.0, 0.85, 0.95 if i % 2 else 0.7)
        rgb = (int(r * 255), int(g * 255), int(b * 255))
        write_png(os.path.join(drawable, "button_%d.png" % i), shape(circle, rgb))

    write_png(os.path.join(drawable, "ic_launcher.png"), shape(rounded_square, (255, 140, 0)))
    write_png(os.path.join(drawable, "info.png"), shape(circle, (30, 110, 230)))
    write_png(os.path.join(drawable, "play.png"), shape(right_triangle, (40, 170, 60)))
    write_png(os.path.join(drawable, "default_play.png"), shape(right_triangle, (100, 120, 160)))
    write_png(os.path.join(drawable, "stop.png"), shape(square, (220, 30, 30)))

    # sounds 1..60: quarter-tone steps up from 440 Hz (max ~2.4 kHz); loops are lower
    for i in range(1, 61):
        write_wav(os.path.join(raw, "sound%d.wav" % i), 440.0 * 2 ** ((i - 1) / 24.0))
    for i, freq in enumerate((220.0, 262.0, 330.0), start=1):
        write_wav(os.path.join(raw, "loop%d.wav" % i), freq)


if __name__ == "__main__":
    main()
