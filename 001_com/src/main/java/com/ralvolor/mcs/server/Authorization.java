/*
 * Checks and replaces a single password stored in a file in the working directory. The file holds
 * a long timestamp followed by a serialized byte array, and checkPassword reads them in that
 * order. changePassword checks the old password with checkPassword before writing a new file.
 * Until the file exists, checks compare against a built-in default.
 */
package com.ralvolor.mcs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class Authorization
{
	
	/**
	 * Resolved once, when the class loads, from the user.dir property, so later changes to the
	 * working directory have no effect.
	 */
	private static File filePasswordStore = new File( new File(System.getProperty( "user.dir" ) ), "wmcs.em" );

	private Authorization()
	{}

	public static boolean checkPassword( byte[] encryptedPassword ) throws IOException
	{
		if ( !filePasswordStore.exists() )
			return Arrays.equals( new byte[]{'a', 'd', 'm', 'i', 'n'}, encryptedPassword );
		ObjectInputStream ois = new ObjectInputStream( new FileInputStream(filePasswordStore));
		try
		{
			// skip the time stamp stored before the password
			ois.readLong();
			// Exact byte comparison, so a stored array of a different length never matches.
			byte[] pwdStored = (byte[])ois.readObject();
			return Arrays.equals( pwdStored, encryptedPassword );
		}
		catch ( ClassNotFoundException ex )
		{
			return false;
		}
		finally
		{
			ois.close();
		}
	}
	
	public static void changePassword( String oldPassword, String newPassword ) throws IOException
	{
		if ( !checkPassword(oldPassword.getBytes()) )
		{
			throw new RuntimeException("原密码错误");
		}
		// The new content goes to a sibling .tmp file and is then moved over the store, so an
		// IOException before the move leaves the previous store untouched.
		File fileTemp = new File( filePasswordStore.getPath() + ".tmp" );
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream ( new FileOutputStream(fileTemp) );
			oos.writeLong( System.currentTimeMillis() );
			oos.writeObject( newPassword.getBytes() );
			oos.flush();
			oos.close();
			Files.move( fileTemp.toPath(), filePasswordStore.toPath(), StandardCopyOption.REPLACE_EXISTING );
		}
		catch(IOException ex)
		{
			if (fileTemp.exists())
				fileTemp.delete();
			throw ex;
		}
	}
	
}
