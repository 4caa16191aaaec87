/*
 * Finds one chunk in a WF container, read from a file path or an app asset, and returns it with
 * its payload decrypted. The container holds an 8-byte magic, a byte-order byte and an unused
 * 2-byte field, then chunks, each made of length, type and id ints, a payload and a 4-byte
 * checksum. The first chunk must be a header of type 0, and type -1 ends the list. The file path
 * and the stream path both scan chunks in order, stop at the first chunk whose type divided by 100
 * and whose id both match, and pass it to decryptChunks, which picks the cipher from the type
 * modulo 100.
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

/**
 * 读取WF文件中的chunk。
 * 
 */

final public class WfReader
{

	/**
	 * One parsed chunk; payload stays null when the stored length is zero or less, and checksum
	 * holds the four checksum bytes as converted by AesUtil.bytesToString.
	 */
	public static final class Chunk
	{

		int type;

		int id;

		byte[] payload;

		String checksum;

	}

	/**
	 * 从文件或assets中查找指定的chunk并解密。
	 * 
	 * @param context Context对象。
	 * @param filename 文件路径或assets中的文件名。
	 * @param type chunk类型（除以100后比较）。
	 * @param id chunk的id。
	 * @return 找到的chunk；没有找到时返回null。
	 * @throws java.io.IOException 文件格式错误或读取失败。
	 */
     
	public static Chunk loadChunk( final Context context, final String filename, final int type, final int id )
		throws IOException
	{

		boolean isFilePath = filename.startsWith( "file://" ) || filename.startsWith( "/" ),
				littleEndian = false;
		if ( false == isFilePath )
		{

			InputStream input = context.getAssets().open( filename );
			try
			{

				return findChunkInStream( input, type, id );
			}
			finally
			{

				input.close();
			}
		}
        
		List<Chunk> chunkList = new ArrayList<Chunk>();

		RandomAccessFile raf = new RandomAccessFile( new File( filename.startsWith( "file://" ) ? Uri.parse( filename ).getPath(): filename ), "" );

		byte[] magic = new byte[8];// Magic(8)
		raf.readFully( magic );
		// Magic bytes that do not match the expected string cause the file to be closed and
		// rejected before anything else is read.
		if ( false == "".equals( AesUtil.bytesToString( magic ) ) )
		{

			raf.close();
			throw new IOException( "Not a WF file." );
		}

		// byte order(1)，0为小字节端(little endian)；默认为大字节端（big endian）。
		littleEndian = ( 0 == raf.read() );

		// 2字节字段，读取后不使用。
		if ( littleEndian )
		{

			// The unused field must still be consumed so the first chunk is read from the right
			// offset; RandomAccessFile reads big-endian natively, so only the little-endian case
			// needs the helper.
			byte[] temp = new byte[2];
			raf.readFully( temp );
			decodeUnsignedShort( temp, true );
		}
		else
		{

			raf.readUnsignedShort();
		}

		// A container whose first chunk is not type 0 is rejected.
		Chunk chunk = readChunkFromFile( raf, littleEndian );
		if ( chunk.type != 0 )
			throw new IOException( "WF file first chunk is not a header" );

		for ( ; ; )
		{
            
			chunk = readChunkFromFile( raf, littleEndian );
			// Reaching the end chunk without a match returns null.
			if ( chunk.type == -1 )
			{

				raf.close();
				return null;
			}

			// A second header after the first one is rejected here; type -1 was handled just
			// above, so only the type-0 check can fire.
			checkChunkType( chunk.type );

			// Types are grouped by hundreds: a stored type 502 matches a requested type of 5 and
			// is later decrypted by rule 2.
			if ( chunk.type / 100 == type && chunk.id == id )
			{

				chunkList.add( chunk );
				break;
			}
		}

		// The list holds only the matched chunk, and decryption replaces that chunk's payload
		// field, so the returned object carries the plaintext.
		decryptChunks( chunkList );

		raf.close();

		return chunk;
	}

	private static Chunk findChunkInStream( final InputStream input, final int type, final int id )
		throws IOException
	{

		boolean littleEndian = true;
		List<Chunk> chunkList = new ArrayList<Chunk>();
      
		byte[] magic = readBytes( input, 8 );// Magic(8)
		if ( false == "".equals( AesUtil.bytesToString( magic ) ) )
			throw new IOException( "Not a WF file." );

		littleEndian = ( 0 == readBytes( input, 1 )[0] );

		// 2字节字段，读取后不使用。
		decodeUnsignedShort( readBytes( input, 2 ), littleEndian );

		Chunk chunk = readChunkFromStream( input, littleEndian );
		if ( chunk.type != 0 )
			throw new IOException( "WF file first chunk is not a header" );
		for ( ; ; )
		{
            
			chunk = readChunkFromStream( input, littleEndian );
			if ( chunk.type == -1 )
			{

				input.close();
				return null;
			}

			checkChunkType( chunk.type );

			if ( chunk.type / 100 == type && chunk.id == id )
			{

				chunkList.add( chunk );
				break;
			}
		}

		decryptChunks( chunkList );
		input.close();
		return chunk;
	}

	/**
	 * Each case splits the payload into a leading key or IV and the ciphertext; a null payload, or
	 * one shorter than that prefix, makes the copy throw. Types ending in other digits keep the
	 * payload as stored.
	 */
	private static void decryptChunks( List<Chunk> chunkList )
	{

		for ( Chunk chunk : chunkList )
		{

			switch ( chunk.type % 100 )
			{

				// Rule 2 carries its own 16-byte key in front of the data and decrypts the
				// remainder in place.
				case 2:
					byte keyBytes[] = new byte[16];
					System.arraycopy( chunk.payload,0,keyBytes,0,16 );
					byte dataBytes[] = new byte[chunk.payload.length - 16];
					System.arraycopy( chunk.payload,16,dataBytes,0,dataBytes.length );
					AesUtil.decryptInPlace( keyBytes, dataBytes );
					chunk.payload = dataBytes;
					break;

				// Rules 3, 4 and 5 take the IV from the front and use a key from AesUtil.deriveKey
				// of 64 bits for DES, 192 for DESede and 128 for AES.
				case 3:

					byte[] desIv = new byte[8];
					System.arraycopy( chunk.payload, 0, desIv, 0, 8 );
					byte[] desPayload = new byte[chunk.payload.length - 8];
					System.arraycopy( chunk.payload, 8, desPayload, 0, desPayload.length );
					chunk.payload = AesUtil.decryptWith( "DES", AesUtil.deriveKey( new String(new byte[]{}),
							AesUtil.deriveSalt( new String(new byte[]{}) ), 64 ), desIv, desPayload );
					break;

				case 4:

					byte[] tripleDesIv = new byte[8];
					System.arraycopy( chunk.payload, 0, tripleDesIv, 0, 8 );
					byte[] tripleDesPayload = new byte[chunk.payload.length - 8];
					System.arraycopy( chunk.payload, 8, tripleDesPayload, 0, tripleDesPayload.length );
					chunk.payload = AesUtil.decryptWith( "DESede", AesUtil.deriveKey( new String(new byte[]{}),
							AesUtil.deriveSalt( new String(new byte[]{}) ), 192 ), tripleDesIv, tripleDesPayload );
					break;

				case 5:

					byte[] aesIv = new byte[16];
					System.arraycopy( chunk.payload, 0, aesIv, 0, 16 );
					byte[] aesPayload = new byte[chunk.payload.length - 16];
					System.arraycopy( chunk.payload, 16, aesPayload, 0,
							aesPayload.length );
					chunk.payload = AesUtil.decryptWith( "AES", AesUtil.deriveKey( new String(new byte[]{}),
							AesUtil.deriveSalt( new String(new byte[]{}) ), 128 ), aesIv, aesPayload );
					break;

				default:
					break;
			}
		}
	}

	private static Chunk readChunkFromFile( RandomAccessFile raf, boolean littleEndian )
		throws IOException
	{

		Chunk chunk = new Chunk();
		// In big-endian mode RandomAccessFile.readInt is used directly, since it reads the high
		// byte first.
		int length = ( littleEndian ? readLittleEndianInt( raf ): raf.readInt() );
		chunk.type = ( littleEndian ? readLittleEndianInt( raf ): raf.readInt() );
		chunk.id = ( littleEndian ? readLittleEndianInt( raf ): raf.readInt() );
		if ( length > 0 )
		{

			// The declared length is checked against the bytes left in the file before allocating,
			// so a corrupt length fails with IOException instead of creating a huge array.
			if ( length > raf.length() - raf.getFilePointer() )
				throw new IOException( "WF chunk length exceeds file size" );

			byte[] payload = new byte[length];
			raf.readFully( payload );
			chunk.payload = payload;
		}

		byte[] checksum = new byte[4];
		raf.readFully( checksum );
		chunk.checksum = AesUtil.bytesToString( checksum );
		return chunk;
	}

	private static Chunk readChunkFromStream( InputStream input, boolean littleEndian )
		throws IOException
	{

		Chunk chunk = new Chunk();
		int length = decodeInt( readBytes( input, 4 ), littleEndian );
		chunk.type = decodeInt( readBytes( input, 4 ), littleEndian );
		chunk.id = decodeInt( readBytes( input, 4 ), littleEndian );
		if ( length > 0 )
		{

			// A stream gives no total size to check against; readBytes throws EOFException if
			// fewer bytes remain.
			chunk.payload = readBytes( input, length );
		}

		chunk.checksum = AesUtil.bytesToString( readBytes( input, 4 ) );
		return chunk;
	}

	/**
	 * Data chunks may not reuse the header or end markers.
	 */
	private static void checkChunkType( int type )
		throws IOException
	{

		if ( type == 0 )
			throw new IOException( "Data chunk type can not be header chunk type: 0x0" );

		if ( type == -1 )
			throw new IOException( "Data chunk type can not be end chunk type: 0xffffffff" );

	}

	private static int decodeUnsignedShort( byte[] content, boolean littleEndian )
		throws IOException
	{

		ByteBuffer buffer = ByteBuffer.allocate( content.length );
		buffer.order( littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN );
		buffer.put( content );
		( (Buffer)buffer ).flip();

		// Masking with 0xFFFF yields the unsigned value: bytes FF FF give 65535 rather than -1.
		return buffer.getShort() & 0x0000FFFF;
	}

	private static int decodeInt( byte[] content, boolean littleEndian )
		throws IOException
	{

		ByteBuffer buffer = ByteBuffer.allocate( content.length );
		buffer.order( littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN );
		buffer.put( content );
		( (Buffer)buffer ).flip();

		// Needs at least 4 bytes; 01 00 00 00 decodes to 1 in little-endian order and to 16777216
		// in big-endian order.
		return buffer.getInt();
	}

	private static int readLittleEndianInt( RandomAccessFile raf )
		throws IOException
	{

		byte[] temp = new byte[4];
		raf.readFully( temp );
		return decodeInt( temp, true );
	}

	private static byte[] readBytes( InputStream in, int length )
		throws IOException
	{

		for ( long leftSkip = 0; leftSkip > 0; )
		{

			leftSkip -= in.skip( leftSkip );
		}

		// A zero or negative length reads to the end of the stream; otherwise exactly length bytes
		// are read.
		ByteArrayOutputStream baos = new ByteArrayOutputStream( length > 0 ? Math.min( length, 16 * 1024 ): 32 );
		if ( length <= 0 )
		{

			byte[] buffer = new byte[16 * 1024];
			int read;
			while ( ( read = in.read( buffer ) ) != -1 )
			{
				baos.write( buffer, 0, read );
			}
		}

		else
		{

			int totalRead = 0;
			int buffSize = ( ( length < 16 * 1024 ) ? length: 16 * 1024 );
			byte[] buffer = new byte[buffSize];
			int read;
			while ( ( read = in.read( buffer ) ) != -1 )
			{
                
				baos.write( buffer, 0, read );
				totalRead += read;
				if ( totalRead == length )
				{

					break;
				}

				// Shrinking the buffer to the remaining count keeps read from consuming bytes past
				// this field, so the stream stays at the start of the next one; for length 20000
				// the reads are 16384 then 3616 when each read fills its buffer.
				int leftCount = length - totalRead;
				if ( leftCount < buffSize )
				{

					buffer = new byte[leftCount];
				}
			}
			// The loop also stops at end of stream, so a short read is reported here.
			if ( totalRead < length )
				throw new EOFException( "WF file ends before " + length + " bytes" );
		}

		flushQuietly( baos );
		byte[] buffer = baos.toByteArray();
		closeQuietly( baos );
		return buffer;
	}

	/**
	 * Flush and close errors are ignored and null entries are skipped; for the
	 * ByteArrayOutputStream used here, both calls have no effect.
	 */
	private static void flushQuietly( Flushable... flushables )
	{

		for ( Flushable target : flushables )
		{

			if ( target != null )
			{

				try
				{

					target.flush();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private static void closeQuietly( Closeable... closeables )
	{

		for ( Closeable target : closeables )
		{

			if ( target != null )
			{

				try
				{

					target.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
    
}
