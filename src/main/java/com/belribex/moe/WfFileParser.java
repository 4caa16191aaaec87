/*
 * Finds and decrypts one chunk in a chunked binary container read from a file path or from app
 * assets. A container starts with an 8-byte signature, a byte whose value 0 means little-endian,
 * and a 2-byte version that is read and discarded. Chunks follow, each with a 4-byte length, type
 * and subtype, then the payload and a 4-byte checksum. The first chunk must be header type 0, and
 * type -1 ends the scan. The first chunk whose type divided by 100 equals the category and whose
 * subtype matches is decrypted by type modulo 100 and returned.
 */
package com.belribex.moe;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class WfFileParser {
    /**
     * payload stays null when the stored length is zero or negative; decryptChunks replaces it
     * with the decrypted bytes.
     */
    public static final class WfChunk {
        int chunkType;
        int chunkSubtype;
        public byte[] payload;
        String checksum;
    }
    /**
     * Stream form of the file branch of readChunk, used for assets. It throws on a wrong signature
     * or a non-header first chunk, returns null when the end chunk comes first, and closes the
     * stream on both normal returns.
     */
    private static WfChunk readChunkFromStream(InputStream inputStream, int category, int subtype) throws IOException {
        boolean littleEndian = true;
        List<WfChunk> dataChunks = new ArrayList<>();
        if (!"".equals(AesUtil.bytesToString(readBytes(inputStream, 8)))) {
            throw new IOException("Not a WF file.");
        }
        if (readBytes(inputStream, 1)[0] != 0) {
            littleEndian = false;
        }
        bytesToUnsignedShort(readBytes(inputStream, 2), littleEndian);
        WfChunk chunk = readStreamChunk(inputStream, littleEndian);
        if (chunk.chunkType != 0) {
            throw new IOException("WF file first chunk is not a header");
        }
        while (true) {
            chunk = readStreamChunk(inputStream, littleEndian);
            if (chunk.chunkType == -1) {
                inputStream.close();
                return null;
            }
            checkChunkType(chunk.chunkType);
            // Example: type 1205 has category 12 and cipher 5, so it matches category 12 with an
            // equal subtype. Division truncates toward zero, so a negative type never yields a
            // positive category.
            if (chunk.chunkType / 100 == category && chunk.chunkSubtype == subtype) {
                break;
            }
        }
        dataChunks.add(chunk);
        decryptChunks(dataChunks);
        inputStream.close();
        return chunk;
    }
    public static WfChunk readChunk(Context context, String path, int category, int subtype) throws IOException {
        boolean littleEndian = false;
        boolean isFilePath;
        if (path.startsWith("file://") || path.startsWith("/")) {
            isFilePath = true;
        } else {
            isFilePath = false;
        }
        if (isFilePath) {
            List<WfChunk> dataChunks = new ArrayList<>();
            RandomAccessFile randomAccessFile = new RandomAccessFile(new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path), "");
            byte[] header = new byte[8];
            randomAccessFile.readFully(header);
            if ("".equals(AesUtil.bytesToString(header))) {
                // read returns -1 at the end of the file, which is not 0, so a file cut off here
                // is treated as big-endian.
                if (randomAccessFile.read() == 0) {
                    littleEndian = true;
                }
                // RandomAccessFile reads big-endian natively, so only the little-endian case needs
                // manual byte conversion, here and in readIntLittleEndian.
                if (littleEndian) {
                    byte[] versionBytes = new byte[2];
                    randomAccessFile.readFully(versionBytes);
                    bytesToUnsignedShort(versionBytes, true);
                } else {
                    randomAccessFile.readUnsignedShort();
                }
                WfChunk chunk = readChunkFromFile(randomAccessFile, littleEndian);
                if (chunk.chunkType != 0) {
                    throw new IOException("WF file first chunk is not a header");
                }
                while (true) {
                    chunk = readChunkFromFile(randomAccessFile, littleEndian);
                    if (chunk.chunkType == -1) {
                        randomAccessFile.close();
                        return null;
                    }
                    checkChunkType(chunk.chunkType);
                    if (chunk.chunkType / 100 == category && chunk.chunkSubtype == subtype) {
                        break;
                    }
                }
                dataChunks.add(chunk);
                decryptChunks(dataChunks);
                randomAccessFile.close();
                return chunk;
            }
            randomAccessFile.close();
            throw new IOException("Not a WF file.");
        }
        // The finally closes the asset stream when parsing throws, since readChunkFromStream
        // closes it only on its normal returns.
        InputStream is = context.getAssets().open(path);
        try {
            return readChunkFromStream(is, category, subtype);
        } finally {
            is.close();
        }
    }
    /**
     * Replaces each chunk's payload with its decrypted form, taking a key or IV from the front and
     * treating the rest as data. Case 2 uses a 16-byte key with AesUtil.decryptInPlace. Cases 3, 4
     * and 5 use an 8, 8 or 16-byte IV with DES, DESede or AES and a derived key of 64, 192 or 128
     * bits. Other cipher digits leave the payload as stored. A null payload, or one shorter than
     * its prefix, throws a runtime exception.
     */
    private static void decryptChunks(List<WfChunk> dataChunks) {
        for (WfChunk chunk : dataChunks) {
            byte[] keyBytes;
            byte[] ivBytes;
            byte[] dataBytes;
            byte[] encryptedBytes;
            // The last two digits of the chunk type select the cipher
            switch (chunk.chunkType % 100) {
                case 2:
                    keyBytes = new byte[16];
                    System.arraycopy(chunk.payload, 0, keyBytes, 0, 16);
                    dataBytes = new byte[(chunk.payload.length - 16)];
                    System.arraycopy(chunk.payload, 16, dataBytes, 0, dataBytes.length);
                    AesUtil.decryptInPlace(keyBytes, dataBytes);
                    chunk.payload = dataBytes;
                    break;
                case 3:
                    ivBytes = new byte[8];
                    System.arraycopy(chunk.payload, 0, ivBytes, 0, 8);
                    encryptedBytes = new byte[(chunk.payload.length - 8)];
                    System.arraycopy(chunk.payload, 8, encryptedBytes, 0, encryptedBytes.length);
                    chunk.payload = AesUtil.decryptWith("DES", AesUtil.deriveKey(new String(new byte[]{}), AesUtil.deriveSalt(new String(new byte[]{})), 64), ivBytes, encryptedBytes);
                    break;
                case 4:
                    ivBytes = new byte[8];
                    System.arraycopy(chunk.payload, 0, ivBytes, 0, 8);
                    encryptedBytes = new byte[(chunk.payload.length - 8)];
                    System.arraycopy(chunk.payload, 8, encryptedBytes, 0, encryptedBytes.length);
                    chunk.payload = AesUtil.decryptWith("DESede", AesUtil.deriveKey(new String(new byte[]{}), AesUtil.deriveSalt(new String(new byte[]{})), 192), ivBytes, encryptedBytes);
                    break;
                // Example: a 48-byte payload here gives a 16-byte IV and 32 encrypted bytes.
                case 5:
                    ivBytes = new byte[16];
                    System.arraycopy(chunk.payload, 0, ivBytes, 0, 16);
                    encryptedBytes = new byte[(chunk.payload.length - 16)];
                    System.arraycopy(chunk.payload, 16, encryptedBytes, 0, encryptedBytes.length);
                    chunk.payload = AesUtil.decryptWith("AES", AesUtil.deriveKey(new String(new byte[]{}), AesUtil.deriveSalt(new String(new byte[]{})), 128), ivBytes, encryptedBytes);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * The length is checked against the bytes left after the three header ints, so a corrupt
     * length fails before any allocation; a length of 100 with 40 bytes left throws IOException.
     * The checksum is read even when there is no payload.
     */
    private static WfChunk readChunkFromFile(RandomAccessFile randomAccessFile, boolean littleEndian) throws IOException {
        WfChunk chunk = new WfChunk();
        int payloadLength = littleEndian ? readIntLittleEndian(randomAccessFile) : randomAccessFile.readInt();
        chunk.chunkType = littleEndian ? readIntLittleEndian(randomAccessFile) : randomAccessFile.readInt();
        chunk.chunkSubtype = littleEndian ? readIntLittleEndian(randomAccessFile) : randomAccessFile.readInt();
        if (payloadLength > 0) {
            if (payloadLength > randomAccessFile.length() - randomAccessFile.getFilePointer()) {
                throw new IOException("WF chunk length exceeds file size: " + payloadLength);
            }
            byte[] payloadBytes = new byte[payloadLength];
            randomAccessFile.readFully(payloadBytes);
            chunk.payload = payloadBytes;
        }
        byte[] checksumBytes = new byte[4];
        randomAccessFile.readFully(checksumBytes);
        chunk.checksum = AesUtil.bytesToString(checksumBytes);
        return chunk;
    }
    /**
     * Same layout as readChunkFromFile, but a stream has no known size, so a short stream shows up
     * as EOFException from readBytes rather than as a length check.
     */
    private static WfChunk readStreamChunk(InputStream inputStream, boolean littleEndian) throws IOException {
        WfChunk chunk = new WfChunk();
        int payloadLength = bytesToInt(readBytes(inputStream, 4), littleEndian);
        chunk.chunkType = bytesToInt(readBytes(inputStream, 4), littleEndian);
        chunk.chunkSubtype = bytesToInt(readBytes(inputStream, 4), littleEndian);
        if (payloadLength > 0) {
            chunk.payload = readBytes(inputStream, payloadLength);
        }
        chunk.checksum = AesUtil.bytesToString(readBytes(inputStream, 4));
        return chunk;
    }
    /**
     * Both callers return on type -1 before calling this, so only a second header chunk (type 0)
     * reaches a throw from them.
     */
    private static void checkChunkType(int chunkType) throws IOException {
        if (chunkType == 0) {
            throw new IOException("Data chunk type can not be header chunk type: 0x0");
        } else if (chunkType == -1) {
            throw new IOException("Data chunk type can not be end chunk type: 0xffffffff");
        }
    }
    /**
     * Masks the signed short to 0..65535, so bytes FF FF give 65535 rather than -1. Casting to
     * Buffer before flip binds to Buffer.flip instead of the covariant ByteBuffer override in
     * newer JDKs, so the build also runs on older runtimes.
     */
    private static int bytesToUnsignedShort(byte[] bytes, boolean littleEndian) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        buffer.put(bytes);
        ((Buffer) buffer).flip();
        return buffer.getShort() & 65535;
    }
    /**
     * Decodes four bytes in the given order: 01 00 00 00 is 1 little-endian and 16777216
     * big-endian. Fewer than four bytes throw BufferUnderflowException.
     */
    private static int bytesToInt(byte[] bytes, boolean littleEndian) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        buffer.put(bytes);
        ((Buffer) buffer).flip();
        return buffer.getInt();
    }
    /**
     * Little-endian counterpart of RandomAccessFile.readInt, which is always big-endian.
     */
    private static int readIntLittleEndian(RandomAccessFile randomAccessFile) throws IOException {
        byte[] intBytes = new byte[4];
        randomAccessFile.readFully(intBytes);
        return bytesToInt(intBytes, true);
    }
    /**
     * With a length of 0 or less, reads to the end of the stream; otherwise reads exactly length
     * bytes and throws EOFException if the stream ends first. The buffer is cut to the bytes still
     * needed, so no read passes length. For 20000 bytes the buffer starts at 16384 and, after a
     * full first read, shrinks to 3616.
     */
    private static byte[] readBytes(InputStream inputStream, int length) throws IOException {
        for (long needCount = 0L; needCount > 0; needCount -= inputStream.skip(needCount)) {
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(length <= 0 ? 32 : Math.min(length, 16384));
        if (length <= 0) {
            // No length given: read to the end of the stream
            byte[] buffer = new byte[16384];
            while (true) {
                int count = inputStream.read(buffer);
                if (count == -1) {
                    break;
                }
                baos.write(buffer, 0, count);
            }
        } else {
            int bufferSize;
            int count;
            if (length < 16384) {
                bufferSize = length;
            } else {
                bufferSize = 16384;
            }
            byte[] buffer = new byte[bufferSize];
            int readCount = 0;
            while (true) {
                count = inputStream.read(buffer);
                if (count == -1) {
                    break;
                }
                baos.write(buffer, 0, count);
                readCount += count;
                if (readCount == length) {
                    break;
                } else if (length - readCount < bufferSize) {
                    buffer = new byte[(length - readCount)];
                }
            }
            if (readCount < length) {
                throw new EOFException("WF file ends before " + length + " bytes");
            }
        }
        flushQuietly(baos);
        byte[] resultBytes = baos.toByteArray();
        closeQuietly(baos);
        return resultBytes;
    }
    /**
     * Flushes the first argument and ignores any exception; the only caller passes exactly one
     * stream.
     */
    private static void flushQuietly(Flushable... stream) {
        for (int i = 0; i <= 0; i++) {
            Flushable s = stream[0];
            if (s != null) {
                try {
                    s.flush();
                } catch (Exception e) {
                }
            }
        }
    }
    private static void closeQuietly(Closeable... stream) {
        for (int i = 0; i <= 0; i++) {
            Closeable c = stream[0];
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
