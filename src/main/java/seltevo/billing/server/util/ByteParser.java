/*
 * Reads fixed-width fields from a byte array by offset: integer getters assemble up to 4 bytes
 * into an int or up to 8 into a long, in either byte order, and the byte getters copy a range as
 * is or reversed. Every getter applies the same bounds check and throws BGException naming
 * fieldName, startPos and length when it fails, including for null data or a length of zero.
 */
package seltevo.billing.server.util;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ByteParser
{
    private byte[] data;

    public ByteParser( byte[] data )
    {
        this.data = data;
    }

    public int length()
    {
        // A null array counts as empty here, while every getter throws on it.
        return data == null ? 0 : data.length;
    }

    public int getInt( int startPos, int length, String fieldName )
        throws BGException
    {
        int result = 0;

        // data.length - length >= startPos keeps the field inside the array: with 10 bytes,
        // startPos 8 fits length 2 but not length 3.
        if( data != null && startPos >= 0 && length > 0 && length <= 4 && data.length - length >= startPos )
        {
            byte next = 0;
            for( int i = 0; i < length; i++ )
            {
                // The last byte of the field lands in the lowest bits, so the first byte is most
                // significant: bytes 01 02 with length 2 give 0x0102, which is 258.
                next = data[startPos + length - i - 1];

                // With length 4 the first byte is shifted by 24 and can set the int's sign bit,
                // giving a negative result.
                result |= Utils.unsignedByteToInt( next ) << i * 8;
            }
        }
        else
            throw new BGException( "int parse error: can't find int param " + fieldName + " with start pos = " + startPos + "; and length = " + length );

        return result;
    }

    public int getIntSwap( int startPos, int length, String fieldName )
        throws BGException
    {
        int result = 0;

        if( data != null && startPos >= 0 && length > 0 && length <= 4 && data.length - length >= startPos )
        {
            byte next = 0;
            for( int i = 0; i < length; i++ )
            {
                // The first byte lands in the lowest bits: bytes 01 02 with length 2 give 0x0201,
                // which is 513.
                next = data[startPos + i];
                result |= Utils.unsignedByteToInt( next ) << i * 8;
            }
        }
        else
            throw new BGException( "int parse error: can't find int param " + fieldName + " with start pos = " + startPos + "; and length = " + length );

        return result;
    }

    public int getReverseInt( int startPos, int length, String fieldName )
        throws BGException
    {
        int result = 0;

        if( data != null && startPos >= 0 && length > 0 && length <= 4 && data.length - length >= startPos )
        {
            byte next = 0;
            for( int i = 0; i < length; i++ )
            {
                // Same byte order as getIntSwap: the first byte is least significant.
                next = data[startPos + i];

                result |= Utils.unsignedByteToInt( next ) << i * 8;
            }
        }
        else
            throw new BGException( "int reverse parse error: can't find int param " + fieldName + " with start pos = " + startPos + "; and length = " + length );

        return result;
    }

    public long getLong( int startPos, int length, String fieldName )
        throws BGException
    {
        long result = 0;

        if( data != null && startPos >= 0 && length > 0 && length <= 8 && data.length - length >= startPos )
        {
            byte next = 0;
            for( int i = 0; i < length; i++ )
            {
                next = data[startPos + length - i - 1];
                // The cast to long comes before the shift because an int shift uses only the low
                // five bits of its distance, so the fifth byte's shift of 32 would act as a shift
                // of 0.
                result |= (long)Utils.unsignedByteToInt( next ) << i * 8;
            }
        }
        else
            throw new BGException( "long parse error:can't find long param " + fieldName + " with start pos = " + startPos + "; and length = " + length );

        return result;
    }

    public long getReverseLong( int startPos, int length, String fieldName )
        throws BGException
    {
        long result = 0;

        if( data != null && startPos >= 0 && length > 0 && length <= 8 && data.length - length >= startPos )
        {
            byte next = 0;
            for( int i = 0; i < length; i++ )
            {
                next = data[startPos + i];
                // Little-endian counterpart of getLong: bytes 01 02 with length 2 give 513.
                result |= (long)Utils.unsignedByteToInt( next ) << i * 8;
            }
        }
        else
            throw new BGException( "long reverse parse error: can't find long param " + fieldName + " with start pos = " + startPos + "; and length = " + length );

        return result;
    }

    public byte[] getBytes( int startPos, int length, String fieldName )
        throws BGException
    {
        byte[] result = null;

        if( data != null && startPos >= 0 && length > 0 && data.length - length >= startPos )
        {
            result = new byte[length];
            // Returns a new array, so later changes to it leave data untouched.
            System.arraycopy( data, startPos, result, 0, length );
        }
        else
            throw new BGException( "bytes parse error: can't find byte[] param " + fieldName + " with start pos = " + startPos + "; and length = " + length );

        return result;
    }

    public byte[] getBytesSwap( int startPos, int length, String fieldName )
        throws BGException
    {
        byte[] result = null;

        if( data != null && startPos >= 0 && length > 0 && data.length - length >= startPos )
        {
            result = new byte[length];

            for( int i = 0; i < length; i++ )
            {
                // Copies the field in reverse order: source bytes 01 02 03 come out as 03 02 01.
                result[i] = data[startPos + length - 1 - i];
            }
        }
        else
            throw new BGException( "bytes parse error: can't find byte[] param " + fieldName + " with start pos = " + startPos + "; and length = " + length );

        return result;
    }
}
