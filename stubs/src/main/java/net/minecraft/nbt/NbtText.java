// Stand-in helper (host only, for SavedData files): writes tags as SNBT-like text and reads them back.
package net.minecraft.nbt;

public final class NbtText {
    private NbtText() {
    }

    public static String write(Tag tag) {
        StringBuilder out = new StringBuilder();
        write(tag, out);
        return out.toString();
    }

    public static CompoundTag read(String text) {
        Reader reader = new Reader(text.trim());
        if (!(reader.value() instanceof CompoundTag tag) || reader.pos != reader.text.length()) {
            throw new IllegalArgumentException("Not a single compound tag");
        }
        return tag;
    }

    private static void write(Tag tag, StringBuilder out) {
        if (tag instanceof CompoundTag c) {
            out.append('{');
            for (String key : c.getAllKeys()) {
                out.append(out.charAt(out.length() - 1) == '{' ? "" : ",").append(quote(key)).append(':');
                write(c.get(key), out);
            }
            out.append('}');
        } else if (tag instanceof ListTag l) {
            out.append('[');
            for (int i = 0; i < l.size(); i++) {
                out.append(i == 0 ? "" : ",");
                write(l.get(i), out);
            }
            out.append(']');
        } else if (tag instanceof ValueTag v) {
            switch (v.id()) {
                case Tag.TAG_STRING -> out.append(quote((String) v.value()));
                case Tag.TAG_INT_ARRAY -> out.append("[I;").append(java.util.Arrays.toString((int[]) v.value()).replaceAll("[\\[\\] ]", "")).append(']');
                case Tag.TAG_BYTE -> out.append(v.value()).append('b');
                case Tag.TAG_LONG -> out.append(v.value()).append('L');
                case Tag.TAG_FLOAT -> out.append(v.value()).append('f');
                default -> out.append(v.value());
            }
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static final class Reader {
        final String text;
        int pos;

        Reader(String text) {
            this.text = text;
        }

        boolean accept(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!accept(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
            }
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                out.append(c == '\\' ? text.charAt(pos++) : c);
            }
            pos++;
            return out.toString();
        }

        /**
         * Keys must be quoted and no whitespace is skipped between tokens, unlike Minecraft's SNBT
         * parser, which also takes bare keys and spaces.
         */
        Tag value() {
            if (accept('{')) {
                CompoundTag tag = new CompoundTag();
                while (!accept('}')) {
                    accept(',');
                    String key = string();
                    expect(':');
                    tag.put(key, value());
                }
                return tag;
            }
            if (text.startsWith("[I;", pos)) {
                pos += 3;
                int end = text.indexOf(']', pos);
                String body = text.substring(pos, end);
                pos = end + 1;
                return new ValueTag((byte) Tag.TAG_INT_ARRAY, body.isEmpty() ? new int[0]
                        : java.util.Arrays.stream(body.split(",")).mapToInt(Integer::parseInt).toArray());
            }
            if (accept('[')) {
                ListTag list = new ListTag();
                while (!accept(']')) {
                    accept(',');
                    list.add(value());
                }
                return list;
            }
            if (text.charAt(pos) == '"') {
                return new ValueTag((byte) Tag.TAG_STRING, string());
            }
            // Only the b, L and f suffixes are known, and a bare number must be an int, so SNBT
            // values like 1.5 or 3s, which Minecraft reads as a double and a short, fail here.
            int start = pos;
            while (pos < text.length() && "-+.0123456789eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (accept('b')) {
                return new ValueTag((byte) Tag.TAG_BYTE, Byte.parseByte(number));
            }
            if (accept('L')) {
                return new ValueTag((byte) Tag.TAG_LONG, Long.parseLong(number));
            }
            if (accept('f')) {
                return new ValueTag((byte) Tag.TAG_FLOAT, Float.parseFloat(number));
            }
            return new ValueTag((byte) Tag.TAG_INT, Integer.parseInt(number));
        }
    }
}
