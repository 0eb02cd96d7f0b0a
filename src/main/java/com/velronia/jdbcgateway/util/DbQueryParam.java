package com.velronia.jdbcgateway.util;

import com.velronia.jdbcgateway.DataPacket;
import com.velronia.jdbcgateway.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Wire layout, which toBytes and the byte constructor must keep in the same order: four 4-byte
 * ints (parameterOptions, procColType, dataType, null flag), then a length-prefixed UTF-8 data
 * string, then a length-prefixed UTF-8 fileName.
 */
public class DbQueryParam
{
	/*
	 * Parameter types. DO NOT REARRANGE
	 */
	public static final int PtUnknown = 0;
	public static final int PtInput = 1;
	public static final int PtInputOutput = 2;
	public static final int PtResultCol = 3;
	public static final int PtOutput = 4;
	public static final int PtReturnValue = 5;
	public static final int PtInputOutputStream = 8;
	public static final int PtOutputStream = 16;
	public static final int PtError = 10000;

	/*
	 * Parameter options. DO NOT change these values.
	 */
	public static final int PoRegularString = 0; /* regular parameter - this is the default */
	public static final int PoReadFromFile = 1; /* If supported, the data should be registered from the file specified in fileName */
	public static final int PoBinary = 2; /* the data is binary data */

	public int parameterOptions = 0;
	public int procColType = 0;
	public int dataType;
	public boolean dataIsNull;
	public String data;
	public String fileName;

	public DbQueryParam()
	{
	}

	/**
	 * If reading fails, the error is logged and every field not yet read keeps its default (0,
	 * false or null).
	 */
	public DbQueryParam(byte[] bytes)
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		byte[] b = null;
		int len;
		try
		{
			parameterOptions = DataPacket.bytesToInt(DataPacket.readBytesFromStream(4, bis));
			procColType = DataPacket.bytesToInt(DataPacket.readBytesFromStream(4, bis));

			dataType = DataPacket.bytesToInt(DataPacket.readBytesFromStream(4, bis));
			// Only the value 1 means null. Any other value reads as false.
			dataIsNull = DataPacket.bytesToInt(DataPacket.readBytesFromStream(4, bis)) == 1;

			len = DataPacket.bytesToInt(DataPacket.readBytesFromStream(4, bis));
			// A length of zero or less gives "", not null. Null is carried only by the marker
			// text.
			if (len > 0)
			{
				// A length larger than the bytes left is rejected before the array is allocated.
				if (len > bis.available())
				{
					throw new IOException("Data length " + len + " exceeds the remaining " + bis.available() + " bytes");
				}
				b = new byte[len];
				bis.read(b);
				data = new String(b, StandardCharsets.UTF_8);

				/*
				 * Check for NULL again (just to be consistent with the other
				 * strings)
				 */
				if (data.equals("$ITS_A_NULL$"))
				{
					// Because null travels as this marker, a real value equal to the marker text
					// also comes back as null.
					data = null;
				}
			}
			else
			{
				data = "";
			}

			len = DataPacket.bytesToInt(DataPacket.readBytesFromStream(4, bis));
			if (len > 0)
			{
				if (len > bis.available())
				{
					throw new IOException("File name length " + len + " exceeds the remaining " + bis.available() + " bytes");
				}
				b = new byte[len];
				bis.read(b);
				fileName = new String(b, StandardCharsets.UTF_8);

				/*
				 * Check for NULL again (just to be consistent with the other
				 * strings)
				 */
				if (fileName.equals("$ITS_A_NULL$"))
				{
					fileName = null;
				}
			}
			else
			{
				fileName = "";
			}

		}
		catch (IOException e)
		{
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to convert bytes to DbQueryParam. Error: " + e.getMessage());
		}
	}

	/**
	 * Writes the layout that the byte constructor reads. Returns null only if writing fails.
	 */
	public byte[] toBytes()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			bos.write(DataPacket.intToBytes(parameterOptions));
			bos.write(DataPacket.intToBytes(procColType));

			bos.write(DataPacket.intToBytes(dataType));
			// The null flag travels as 1 or 0, separately from whether data itself is null.
			bos.write(DataPacket.intToBytes(dataIsNull ? 1 : 0));

			
			// Data can be null. We cannot pass a null string, so we 
			// pass "$ITS_A_NULL$" as the value of the string and then use that value above to reinstate the null
			if (this.data == null)
			{
				// The marker is 12 ASCII characters, so its character count equals its byte count.
				bos.write(DataPacket.intToBytes("$ITS_A_NULL$".length()));
				bos.write("$ITS_A_NULL$".getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				// The prefix is the UTF-8 byte count, not the character count. For example, "é" is
				// written with length 2.
				byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
				bos.write(DataPacket.intToBytes(dataBytes.length));
				bos.write(dataBytes);
			}

			// FileName can be null. We cannot pass a null string, so we 
			// pass "$ITS_A_NULL$" as the value of the string and then use that value above to reinstate the null
			if (this.fileName == null)
			{
				bos.write(DataPacket.intToBytes("$ITS_A_NULL$".length()));
				bos.write("$ITS_A_NULL$".getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				byte[] fileNameBytes = fileName.getBytes(StandardCharsets.UTF_8);
				bos.write(DataPacket.intToBytes(fileNameBytes.length));
				bos.write(fileNameBytes);
			}
		}
		catch (IOException e)
		{
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to convert DbQueryParam to bytes. Error: " + e.getMessage());
			return null;
		}
		return bos.toByteArray();
	}
}
