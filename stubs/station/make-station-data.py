#!/usr/bin/env python3
"""Makes the station server's data (stand-in content, nothing fetched):
audio/*.mp3  short silent MP3s, an ID3v2.3 tag (TIT2, TPE1, TALB, TYER) then
             silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono);
feeds/*.xml  podcast RSS 2.0 templates, {base} is filled in by StationServer;
feeds/cover.png  a plain placeholder, the feeds' channel image.
Run from anywhere: python3 stubs/station/make-station-data.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
FRAME = b'\xff\xfb\x10\xc4' + bytes(104 - 4)  # 144*32000/44100 = 104 bytes, side info all zero = silence
SECONDS = 2


def text_frame(fid, text):
    body = b'\x00' + text.encode('latin-1')
    return fid.encode() + struct.pack('>I', len(body)) + b'\x00\x00' + body


def mp3(name, title, artist, album, year):
    frames = b''.join(text_frame(f, t) for f, t in
                      (('TIT2', title), ('TPE1', artist), ('TALB', album), ('TYER', year)))
    n = len(frames)
    size = bytes(((n >> 21) & 127, (n >> 14) & 127, (n >> 7) & 127, n & 127))  # syncsafe
    data = b'ID3\x03\x00\x00' + size + frames + FRAME * (SECONDS * 44100 // 1152)
    with open(os.path.join(HERE, 'audio', name), 'wb') as f:
        f.write(data)
    return len(data)


def png(path, w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


TRACKS = [('track1.mp3', 'First Light', 'The Station Band', 'Station Sampler', '2012'),
          ('track2.mp3', 'Second Wind', 'The Station Band', 'Station Sampler', '2012'),
          ('track3.mp3', 'Third Time Lucky', 'Anna Lind', 'Loopback Songs', '2013')]

# station: (channel title, author, category, description, [(episode title, description, date)])
FEEDS = {
    '13116': ('Morning Notes', 'Clara Berg', 'News', 'Short notes for the start of the day.',
              [('Monday Notes', 'The week ahead in five minutes.', 'Mon, 04 Mar 2013 07:00:00 +0000'),
               ('Tuesday Notes', 'Weather, markets and a song.', 'Tue, 05 Mar 2013 07:00:00 +0000')]),
    '72807': ('Harbour Sessions', 'Harbour Radio', 'Music', 'Live sets recorded by the harbour.',
              [('Session One', 'A quiet set for a quiet evening.', 'Fri, 01 Mar 2013 20:00:00 +0000'),
               ('Session Two', 'Strings and a small choir.', 'Fri, 08 Mar 2013 20:00:00 +0000'),
               ('Session Three', 'The last session of the winter.', 'Fri, 15 Mar 2013 20:00:00 +0000')]),
    '72809': ('The Garden Hour', 'Tom Hale', 'Leisure', 'Questions and answers about gardens.',
              [('Sowing Early', 'What to sow before spring.', 'Sat, 02 Mar 2013 10:00:00 +0000'),
               ('Pruning Roses', 'When and how to cut back.', 'Sat, 09 Mar 2013 10:00:00 +0000')]),
    '72811': ('Night Train', 'Night Train Radio', 'Music', 'Slow music for late travellers.',
              [('Departure', 'Leaving the city at midnight.', 'Sun, 03 Mar 2013 23:00:00 +0000'),
               ('Arrival', 'Coming home at dawn.', 'Sun, 10 Mar 2013 23:00:00 +0000')]),
    '72814': ('Folk Corner', 'Maria Holm', 'Music', 'Old tunes and new singers.',
              [('Ballads', 'Three ballads from the north.', 'Wed, 06 Mar 2013 18:00:00 +0000'),
               ('Dances', 'Tunes to dance to.', 'Wed, 13 Mar 2013 18:00:00 +0000'),
               ('Work Songs', 'Songs of the fields and the sea.', 'Wed, 20 Mar 2013 18:00:00 +0000')]),
    '72816': ('City Jazz Weekly', 'Leo Marsh', 'Music', 'A week of jazz in the city.',
              [('Week 9', 'Two trios and a big band.', 'Thu, 28 Feb 2013 21:00:00 +0000'),
               ('Week 10', 'A night of piano.', 'Thu, 07 Mar 2013 21:00:00 +0000')]),
}


def esc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;')


def main():
    os.makedirs(os.path.join(HERE, 'audio'), exist_ok=True)
    os.makedirs(os.path.join(HERE, 'feeds'), exist_ok=True)
    for t in TRACKS:
        mp3(*t)
    png(os.path.join(HERE, 'feeds', 'cover.png'), 64, 64, (0x2e, 0x6d, 0xb4))
    for station, (title, author, category, desc, episodes) in FEEDS.items():
        feed = 'Radio%s.xml' % station
        items = []
        for i, (etitle, edesc, date) in enumerate(episodes, 1):
            name = 'radio%s-%d.mp3' % (station, i)
            length = mp3(name, etitle, author, title, date[12:16])
            items.append('    <item>\n      <title>%s</title>\n      <description>%s</description>\n'
                         '      <link>{base}/feeds/%s#%d</link>\n      <guid>{base}/audio/%s</guid>\n'
                         '      <pubDate>%s</pubDate>\n      <enclosure url="{base}/audio/%s" '
                         'type="audio/mpeg" length="%d"/>\n    </item>\n'
                         % (esc(etitle), esc(edesc), feed, i, name, date, name, length))
        last = episodes[-1][2]
        with open(os.path.join(HERE, 'feeds', feed), 'w') as f:
            f.write('<?xml version="1.0" encoding="UTF-8"?>\n'
                    '<rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">\n'
                    '  <channel>\n    <title>%s</title>\n    <description>%s</description>\n'
                    '    <link>{base}/feeds/%s</link>\n    <language>en</language>\n'
                    '    <category>%s</category>\n    <pubDate>%s</pubDate>\n'
                    '    <lastBuildDate>%s</lastBuildDate>\n    <itunes:author>%s</itunes:author>\n'
                    '    <managingEditor>radio%s@localhost (%s)</managingEditor>\n'
                    '    <image>\n      <url>{base}/feeds/cover.png</url>\n      <title>%s</title>\n'
                    '      <link>{base}/feeds/%s</link>\n    </image>\n%s  </channel>\n</rss>\n'
                    % (esc(title), esc(desc), feed, category, last, last, esc(author), station,
                       esc(author), esc(title), feed, ''.join(items)))


if __name__ == '__main__':
    main()
