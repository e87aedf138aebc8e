/*
 * Holds four numeric cache-header fields and moves them to and from a file as a fixed 24-byte
 * big-endian record: two ints, then two longs, in declaration order. read and write must keep that
 * same field order, and two headers are equal only when all four fields match.
 */
package app.gps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class CacheHeader {
    public final int version;
    public final int count;
    public final long createdAt;
    public final long modifiedAt;

    public CacheHeader(int version, int count, long createdAt, long modifiedAt) {
        this.version = version;
        this.count = count;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
    }

    public static CacheHeader read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Java evaluates the arguments left to right, so the reads follow the written order. A
            // file shorter than 24 bytes makes readInt or readLong throw EOFException.
            return new CacheHeader(in.readInt(), in.readInt(), in.readLong(), in.readLong());
        }
    }

    public final void write(File file) throws IOException {
        // The result of delete is ignored. FileOutputStream creates or truncates the file either
        // way.
        file.delete();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(version);
            out.writeInt(count);
            out.writeLong(createdAt);
            out.writeLong(modifiedAt);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || !(other instanceof CacheHeader)) {
            return false;
        }
        CacheHeader that = (CacheHeader) other;
        return this.count == that.count && this.createdAt == that.createdAt && this.version == that.version && this.modifiedAt == that.modifiedAt;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(count, createdAt, version, modifiedAt);
    }
}
