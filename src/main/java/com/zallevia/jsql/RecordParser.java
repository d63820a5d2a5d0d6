/*
 * Turns a column-description section of a byte buffer into a ColumnList held in the public columns
 * field, and returns how many bytes were consumed so the caller can step past the section.
 * parseColumns picks the path by token: a name-list token goes to readNames, which builds
 * name-only descriptions, while any other token walks typed column records whose layout depends on
 * the protocol version. For typed records, a precision or scale left at zero is filled from
 * defaultPrecision or defaultScale, which derive it from the native type and its byte size.
 */
package com.zallevia.jsql;

import java.util.ArrayList;

public final class RecordParser implements Marker {
    public ColumnList columns;
    public int marker = DBComms.TOKEN_COLMETADATA;

    RecordParser() {
    }

    /**
     * Gives the fraction digits a type implies when the stream supplies none: money types give 4,
     * a 4-byte datetime 0 and an 8-byte datetime 3, and every other type 0.
     */
    private int defaultScale(int type, int size) {
        int width = 0;
        if (type == NativeTypeMap.NATIVE_MONEY8_ALT) {
            width = 4;
        }

        if (type == NativeTypeMap.NATIVE_MONEY4_ALT) {
            width = 4;
        }

        if (type == NativeTypeMap.NATIVE_MONEY) {
            width = 4;
        }

        if (type == NativeTypeMap.NATIVE_DATETIME4_ALT) {
            width = 0;
        }

        if (type == NativeTypeMap.NATIVE_DATETIME8_ALT) {
            width = 3;
        }

        if (type == NativeTypeMap.NATIVE_DATETIME) {
            if (size == 4) {
                width = 0;
            } else {
                width = 3;
            }
        }

        return width;
    }

    /**
     * Derives precision from type and byte size, returning 0 for unmatched types. The checks are
     * separate ifs, so a later match overwrites an earlier one. Example: NATIVE_MONEY of size 4
     * gives 10 and any other size 19.
     */
    private int defaultPrecision(int type, int size) {
        int width = 0;
        if (type == NativeTypeMap.NATIVE_BIT || type == NativeTypeMap.NATIVE_BIT_ALT) {
            width = 1;
        }

        if (type == NativeTypeMap.NATIVE_INT8) {
            width = 0;
        }

        if (type == NativeTypeMap.NATIVE_INT4) {
            width = 10;
        }

        if (type == NativeTypeMap.NATIVE_INT2) {
            width = 5;
        }

        if (type == NativeTypeMap.NATIVE_INT1) {
            width = 3;
        }

        // A variable-width integer whose size is not 1, 2 or 4 keeps 0 here.
        if (type == NativeTypeMap.NATIVE_INTN) {
            if (size == 4) {
                width = 10;
            }

            if (size == 2) {
                width = 5;
            }

            if (size == 1) {
                width = 3;
            }
        }

        if (type == NativeTypeMap.NATIVE_MONEY8_ALT) {
            width = 19;
        }

        if (type == NativeTypeMap.NATIVE_MONEY4_ALT) {
            width = 10;
        }

        if (type == NativeTypeMap.NATIVE_MONEY) {
            width = 19;
            if (size == 4) {
                width = 10;
            }
        }

        if (type == NativeTypeMap.NATIVE_FLOAT || type == NativeTypeMap.NATIVE_FLOAT8_ALT) {
            if (type == NativeTypeMap.NATIVE_FLOAT && size == 4) {
                width = 24;
            } else {
                width = 53;
            }
        }

        if (type == NativeTypeMap.NATIVE_REAL || type == NativeTypeMap.NATIVE_FLOAT4_ALT) {
            width = 24;
        }

        if (type == NativeTypeMap.NATIVE_REAL || type == NativeTypeMap.NATIVE_FLOAT4_ALT) {
            width = 24;
        }

        if (type == NativeTypeMap.NATIVE_DATETIME4_ALT) {
            width = 16;
        }

        if (type == NativeTypeMap.NATIVE_DATETIME8_ALT) {
            width = 23;
        }

        if (type == NativeTypeMap.NATIVE_DATETIME) {
            if (size == 4) {
                width = 16;
            } else {
                width = 23;
            }
        }

        // Two bytes per character, so a 40-byte NCHAR column gets precision 20.
        if (type == NativeTypeMap.NATIVE_NCHAR || type == NativeTypeMap.NATIVE_NVARCHAR) {
            width = size / 2;
        }

        if (type == NativeTypeMap.NATIVE_IMAGE || type == NativeTypeMap.NATIVE_TEXT) {
            width = Integer.MAX_VALUE;
        }

        return width;
    }

    // Reads a sequence of length-prefixed names, starting at the beginning of the buffer.
    private final int readNames(JSQLConnection connection, byte[] data, int offset) {
        // pos counts from index 0 of data, so the returned pos equals the number of bytes read.
        int length = data.length;
        int pos = 0;
        int count = 0;
        ArrayList names = new ArrayList();

        while (pos < length) {
            // Each name is one unsigned length byte, 0 to 255, followed by that many bytes.
            int nameLength = data[pos] & 0xff;
            ++pos;
            // A length running past the end stops the scan with the length byte already counted in
            // pos and the partial name dropped. Example: 3 bytes left and a length of 5 ends the
            // loop.
            if (nameLength > length - pos) {
                break;
            }
            byte[] nameBytes = new byte[nameLength];
            System.arraycopy(data, pos, nameBytes, 0, nameLength);
            String name = new String(nameBytes);
            pos += nameLength;
            names.add(name);
            ++count;
        }

        this.columns = new ColumnList(count);

        for (int index = 0; index < count; ++index) {
            this.columns.columns[index] = new ColumnDescription((String) names.get(index));
        }

        return pos;
    }

    /**
     * Returns the bytes consumed from offset, including the two-byte prefix; the parsed columns
     * replace whatever columns held before.
     */
    public final int parseColumns(byte token, JSQLConnection connection, byte[] data, int offset, int version) throws JSQLException {
        if (token == DBComms.TOKEN_COLNAME) {
            return this.readNames(connection, data, offset);
        } else {
            StringBuffer buffer = new StringBuffer();
            int count = 0;
            short byteLength = 0;
            short columnCount = 0;
            int pos = offset;
            ArrayList parsed = new ArrayList();
            // Newer protocol versions prefix a column count, older ones a byte length.
            if (version >= 112) {
                columnCount = DataTypes.readShort(data, pos);
            } else {
                byteLength = DataTypes.readShort(data, pos);
            }

            pos += 2;

            while (true) {
                int precision = 0;
                int scale = 0;
                // Version 112 and later stop after columnCount records; earlier versions stop once
                // pos reaches offset plus byteLength, so byteLength includes the prefix. Example:
                // byteLength 30 at offset 100 stops at pos 130 and returns 30.
                if (version >= 112 ? count >= columnCount : pos >= offset + byteLength) {
                    this.columns = new ColumnList(count);

                    for (int index = 0; index < count; ++index) {
                        this.columns.columns[index] = (ColumnDescription) parsed.get(index);
                    }

                    return pos - offset;
                }

                int size = 0;
                String name = null;
                // These four bytes are stored unchanged in the ColumnDescription.
                byte first = data[pos];
                ++pos;
                byte second = data[pos];
                ++pos;
                byte third = data[pos];
                ++pos;
                byte fourth = data[pos];
                ++pos;
                // Read unsigned; older versions map it through normalizeNativeType before the type
                // comparisons below.
                int type = 255 & data[pos];
                ++pos;
                if (version < 112) {
                    type = NativeTypeMap.normalizeNativeType(type);
                }

                boolean sizeRead = false;
                // Long data types carry a length-prefixed table name that is skipped.
                if (type == NativeTypeMap.NATIVE_TEXT || type == NativeTypeMap.NATIVE_IMAGE || type == NativeTypeMap.NATIVE_NTEXT) {
                    pos += 4;
                    if (version >= 113 && (type == NativeTypeMap.NATIVE_TEXT || type == NativeTypeMap.NATIVE_NTEXT)) {
                        pos += 5;
                    }

                    // The table-name length counts characters, two bytes each from version 112 and
                    // one byte each before, so a length of 6 skips 12 or 6 bytes.
                    int textLength = DataTypes.readShort(data, pos) & 0xffff;
                    pos += 2;
                    if (version >= 112) {
                        textLength *= 2;
                    }

                    pos += textLength;
                    // Long types report size 0, and sizeRead keeps the size step below from
                    // consuming more bytes.
                    size = 0;
                    sizeRead = true;
                }

                // These types carry their size followed by two width bytes.
                if (type == NativeTypeMap.NATIVE_DECIMAL || type == NativeTypeMap.NATIVE_NUMERIC) {
                    size = data[pos];
                    if (type != NativeTypeMap.NATIVE_INTN || size == 8) {
                        ++pos;
                        precision = data[pos];
                        ++pos;
                        scale = data[pos];
                        ++pos;
                        sizeRead = true;
                    }
                }

                // Fixed-length types take their width from the type table without consuming bytes,
                // size class 2 reads two bytes, and all others read one unsigned byte.
                if (!sizeRead) {
                    if (NativeTypeMap.isFixedLength(connection, type, version)) {
                        size = NativeTypeMap.getFixedLength(type);
                    } else if (NativeTypeMap.getSizeClass(type, version) == 2) {
                        size = DataTypes.readShort(data, pos);
                        pos += 2;
                    } else {
                        size = data[pos] & 0xff;
                        ++pos;
                    }
                }

                // A zero read from the stream counts as absent, so the default applies.
                if (precision == 0) {
                    precision = this.defaultPrecision(type, size);
                }

                if (scale == 0) {
                    scale = this.defaultScale(type, size);
                }

                // Only version 112 and later carry a column name; earlier records keep name null.
                if (version >= 112) {
                    if (version >= 113 && (type == NativeTypeMap.NATIVE_CHAR || type == NativeTypeMap.NATIVE_VARCHAR || type == NativeTypeMap.NATIVE_NCHAR || type == NativeTypeMap.NATIVE_NVARCHAR)) {
                        pos += 5;
                    }

                    // The name length counts characters, each read as a two-byte unit, so a length
                    // of 4 consumes 8 bytes.
                    int nameLength = data[pos] & 0xff;
                    ++pos;
                    buffer.setLength(0);

                    for (int index = 0; index < nameLength; ++index) {
                        buffer.append((char) DataTypes.readShort(data, pos));
                        pos += 2;
                    }

                    name = new String(buffer);
                }

                parsed.add(new ColumnDescription(name, type, size, precision, scale, first, second, third, fourth));
                ++count;
            }
        }
    }
}
