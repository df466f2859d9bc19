/*
 * Downloads a packaged update for the app's resources and native code library, installs it into
 * app-private files, and restarts the game. SetMaximumResVersion supplies the newest version.
 * StartDownload compares that against the saved current version and, if it is newer, starts a
 * worker thread that runs run(). The worker waits for the game state to pass 2 and then 3, fetches
 * and gunzips the package into update.bin, and hands it to InstallUpgrade. Progress lives in
 * static fields shared by the game thread and the worker, and is persisted to shared preferences
 * through SaveMetaData and LoadMetaData.
 */
package com.elravo.cloudraiders;

import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class AutoUpgrade implements Runnable 
{
	/**
	 * Starts true and is cleared only when no newer version exists or the worker sees the cancel
	 * state 77.
	 */
	public static boolean updateInProgress = true;
	/**
	 * Used as the current version when no saved value exists yet.
	 */
	public static int SYSTEM_VERSION = 110;
	
	protected static int gameState;
	/**
	 * Both stay -1 until loaded or set, so without a SetMaximumResVersion call StartDownload finds
	 * -1 <= curVersion and reports the latest version.
	 */
	protected static int curVersion = -1;
	protected static int maxVersion = -1;
	
	// 0 - not updating
	// 1 - download started
	// 2 - downloading...
	// 3 - download completed
	// 4 - unpacking
	protected static int upgradeState = 0; // 0 - not updating
	/**
	 * Target version recorded when a download starts; it becomes curVersion only after a
	 * successful install.
	 */
	protected static int upgradeVersion = 0;
	
	
	/**
	 * Name of the native library to load, replaced by a versioned alias when an installed package
	 * carries a new code library.
	 */
	public static String mLibararyName = "kingdom";
	
	
	public static int DOWNLOAD_BUFFER_SIZE = 4096;
	public static String UPDATE_SERVER = "https://updates.example/updater/d.php";
	public static String UPDATE_SERVER_ROOT = "https://updates.example/updater/";

	public static void SetMaximumResVersion( int ver )
	{
		IntLog.d("MCdev2", "Maximum res version: " + ver );
		
		maxVersion = ver;
		
	};
	/**
	 * Reloads the saved metadata first, so the name reflects the last successful install rather
	 * than the in-memory default.
	 */
	public static String GetLibraryName()
	{
		
		try
		{
			LoadMetaData();
			return mLibararyName;
		}catch( Exception e )
		{
			return "kingdom";
		}	
		
	};
	public static void SetGameState( int state )
	{
		gameState = state;
		IntLog.d("MCdev2", "state: " + state );
	};
	/**
	 * Deletes any leftover package and persists state 0, ignoring failures in either step.
	 */
	public static void CleanUp()
	{
		try
		{
			SDLActivity.mSingleton.deleteFile( "update.bin" );
		}
		catch( Exception e )
		{
			
		};
		try
		{
			upgradeState = 0;
			upgradeVersion = 0;
			SaveMetaData();
		}catch( Exception e )
		{		
		};	
	};
	/**
	 * commit() writes synchronously, so the state is on disk before the caller continues.
	 */
	public static void SaveMetaData() 
	{
		try
		{
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("AutoUpgrade_Save", SDLActivity.mSingleton.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("UPGRADE_STATE", upgradeState );
			editor.putInt("UPGRADE_VERSION", upgradeVersion );
			editor.putInt("CURRENT_VERSION", curVersion );
			editor.putString("LIBRARY_NAME", mLibararyName );
			editor.commit();	
		}
		catch( Exception e )
		{
			IntLog.d("MCdev2", "Failed to save metadata: "+e.toString() );
		};
	};
	/**
	 * upgradeState and upgradeVersion fall back to their in-memory values, while curVersion falls
	 * back to SYSTEM_VERSION, giving 110 on a first run.
	 */
	public static void LoadMetaData() 
	{
		try
		{
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("AutoUpgrade_Save", SDLActivity.mSingleton.MODE_PRIVATE);
			upgradeState = prefs.getInt("UPGRADE_STATE", upgradeState);
			upgradeVersion = prefs.getInt("UPGRADE_VERSION", upgradeVersion );
			curVersion = prefs.getInt("CURRENT_VERSION", SYSTEM_VERSION );
			mLibararyName = prefs.getString("LIBRARY_NAME", "kingdom" );	
		}catch( Exception e )
		{
			IntLog.d("MCdev2", "Failed to load metadata: "+e.toString() );
		};
	};
	/**
	 * Example: with curVersion 110 and maxVersion 112, state 1 and upgradeVersion 112 are saved
	 * and a worker starts; with maxVersion 110, updateInProgress is cleared and nothing starts.
	 */
	public static void StartDownload()
	{	
		LoadMetaData();
		
		// Resetting the state before the check means the worker always fetches a new package
		// instead of reusing a saved state 3.
		upgradeState = 0;
		
		if( maxVersion <= curVersion )
		{
			IntLog.d("MCdev2", "Download ok, latest version!" );
			updateInProgress = false;
		}
		else
		{
			upgradeState = 1;
			upgradeVersion = maxVersion;
			SaveMetaData();
			IntLog.d("MCdev2", "Downloading files versions: from " + curVersion +" to "+maxVersion );
			new Thread( new AutoUpgrade() ).start();
		};
		
		
	};
	/**
	 * Polls gameState every 100 ms, first until it equals 2, then until it equals 3, and returns
	 * early if it becomes 77 in either loop.
	 */
	public void run()
	{		
		try
		{
			while( true )
			{
				if( gameState == 2 )
					break;
				Thread.sleep(100);
				if( gameState == 77 ) // cancelled
				{
					IntLog.d("MCdev2", "Update cancelled" );
					updateInProgress = false;
					return;
				};
				
			};
			
			while( true )
			{
				if( gameState == 3 )
					break;
				Thread.sleep(100);
				if( gameState == 77 ) // cancelled
				{
					IntLog.d("MCdev2", "Update cancelled" );
					updateInProgress = false;
					return;
				};
			};

		}catch( Exception e )
		{
			// An interrupted sleep ends the worker without touching state or updateInProgress.
			return;
		};
		
		boolean downloadFailed = false;
		if( upgradeState < 3 )
		{
			// Start downloading...
			InputStream is = null;
			FileOutputStream fout = null;
			
			// Stays empty unless a guid is stored in the MyCountry_guid preferences.
			String guid_param = "";
			
			String deviceId = "";
			try
			{
				// The Android ID is sent as sid; it becomes empty if the lookup throws.
				deviceId = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID); 
			}catch( Exception e )
			{
				deviceId = "";
			};				
			
			try
			{
							
					try
					{						
						SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", SDLActivity.mSingleton.MODE_PRIVATE);
						String guid = prefs.getString("MC_guid", null);
			    		if( guid != null )
			    		{
			    			guid_param = "&guid=" + guid;
			    		};			    		
					}catch( Exception e )
					{			
					};	
					
					try
					{
						GetSizeForPacks( UPDATE_SERVER_ROOT + "getsize.php?from_v="+curVersion+"&to_v="+maxVersion+"&nvcache=1&zip=1&CPU_ABI="+Build.CPU_ABI );
						// The request carries the version range, optional guid, CPU ABI and device
						// id; zip=1 matches the gunzip step below.
						URL url = new URL( UPDATE_SERVER + "?from_v="+curVersion+"&to_v="+maxVersion+guid_param+"&nvcache=1&zip=1&CPU_ABI="+Build.CPU_ABI+"&sid="+deviceId);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						
						// Any 2xx status is accepted, so 204 passes while 301 or 404 throw into
						// the catch that sets downloadFailed.
						if( conn.getResponseCode() / 100 != 2 )
						{
							IntLog.d("MCdev2", "Server response code != 200" );
							throw new Exception();
						}
						else
						{
							int readed = 0;
							fout = SDLActivity.mSingleton.openFileOutput( "update.bin", SDLActivity.mSingleton.MODE_PRIVATE);
							// The whole compressed body is kept in memory and decompressed only
							// after end of stream, so memory use grows with the package size.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							
							is = conn.getInputStream();
							upgradeState = 2;					
							SaveMetaData();
							
							while( true )
							{
								byte[] buff = new byte[ DOWNLOAD_BUFFER_SIZE ];
								int len = is.read( buff, 0, DOWNLOAD_BUFFER_SIZE );
								if( len == -1 )
								{
									IntLog.d( "MCdev2", "ok, readed all, size: "+readed );
									
		                        	IntLog.d( "MCdev2", "Unzipping save, had: "+baos.size()+" downloaded: "+readed );
		                        	// Decompresses the buffered body in 512-byte chunks straight
		                        	// into update.bin.
		                        	GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream( baos.toByteArray() ) );
		                       
		                        	byte[] buf = new byte[512];     
		                            int read = 0;
		                            int totalReaded = 0;
		                            while( (read = gzis.read(buf)) > 0)
		                            {
		                            	fout.write(buf, 0, read);       
		                            	totalReaded += read;
		                            };
		                                        
		                            gzis.close();      
		                            IntLog.d( "MCdev2", "Unzipped now have: "+totalReaded +" , saving to file" );
		                            
		                            IntLog.d( "MCdev2", "Download finished" );
		                            
									// State 3 is set and persisted only after the whole file has
									// been written, and install depends on that value.
									upgradeState = 3;
									SaveMetaData();
									
									break;
								}
								else
								{
									readed += len;									
									baos.write(buff, 0, len );
									
								};
								
								
							};
						};
					}
					catch( Exception e )
					{
						IntLog.d( "MCdev2", "Downloaded error: "+e.toString() );
						
						// A failure skips both install and restart below, leaving the state at 1
						// or 2.
						downloadFailed = true;
					}
					finally
					{
						try
						{
							if( fout != null )
							{
								fout.close();
								fout = null;
							};
							
						}catch( Exception e )
						{
						};
						try
						{
							if( is != null )
							{
								is.close();
								is = null;
							};
							
						}catch( Exception e )
						{
						};
						
					};							
				
					
				}
				finally
				{
					try
					{
						if( fout != null )
						{
							fout.close();
						};						
					}catch( Exception e )
					{						
					};
					try
					{
						if( is != null )
						{
							is.close();
						};					
					}catch( Exception e )
					{						
					};
				};					
				
		};
		
		// With no failure, state 3 goes to install; any other state clears the package and re-runs
		// StartDownload, which checks the versions again.
		if( downloadFailed == false )
		{
			// Install a completed download, otherwise start over
			if( upgradeState == 3 )
			{
				InstallUpgrade();
			}
			else	
			{
				CleanUp();
				
				StartDownload();
			}
			
		};
		
	};	
    /**
     * Reads four bytes low byte first into a long, so bytes 01 00 00 80 give 2147483649 with no
     * sign extension.
     */
    static public long ReadLong(InputStream is) throws IOException 
	{
		int    ch1 = is.read();
	    int    ch2 = is.read();
	    int    ch3 = is.read();
	    int    ch4 = is.read();
		
	    return ((long) ch1) | (((long) ch2) << 8) | (((long) ch3) << 16) | (((long) ch4) << 24);
						    			    	
		
	};		
    /**
     * Same byte order as ReadLong, but into an int, so bytes 01 00 00 80 give -2147483647.
     */
    static public int ReadInt(InputStream is) throws IOException 
   	{
   		int    ch1 = is.read();
   	    int    ch2 = is.read();
   	    int    ch3 = is.read();
   	    int    ch4 = is.read();
           	   	    
       return (ch1 | (ch2 << 8 ) | (ch3 << 16) | (ch4 << 24));
           			   			    	
   	};		
    /**
     * Reads the four bytes high byte first, so bytes 00 00 01 02 give 258.
     */
    static public int ReadIntBack(InputStream is) throws IOException 
   	{
   		int    ch1 = is.read();
   	    int    ch2 = is.read();
   	    int    ch3 = is.read();
   	    int    ch4 = is.read();
           	   	    
       return ( ch4 | (ch3 << 8 ) | (ch2 << 16) | (ch1 << 24));
           			   			    	
   	};		
    
	/**
	 * Writes the low byte first, matching ReadInt, and is used for update_desc.bin and the
	 * per-file version prefix.
	 */
	public static void WriteInt( OutputStream os, int value ) throws IOException 
	{
		os.write( (value >> 0 ) & 0xff );
		os.write( (value >> 8 ) & 0xff );
		os.write( (value >> 16 ) & 0xff );
		os.write( (value >> 24 ) & 0xff );
	};
    
	/**
	 * Expects the bytes '@', 32 and 127, an entry count k, and k headers (name length and name,
	 * then the file id, offsets, sizes, timestamp and version). Then come k payloads, each
	 * preceded by '@', whose lengths come from each header's packSize. State 4 is persisted before
	 * parsing starts.
	 */
	protected void InstallUpgrade()
	{
		upgradeState = 4;
		SaveMetaData();
		
		boolean ok = false;
		String prevLibrary = null;
		InputStream mf = null;
		UpgradeEntry[] entries = null;
		try
		{
			mf = SDLActivity.mSingleton.openFileInput( "update.bin" );
			
			int hdr = mf.read();
			if( hdr != '@' || mf.read() != 32 || mf.read() != 127 )
			{
				// Wrong signature
				IntLog.d( "MCdev2", "Cannot install upgrade, wrong signature!" );
				ok = false;
			}
			else
			{
				int k;
				
				// Find number of entries...
				k = ReadInt( mf );
				
				IntLog.d( "MCdev2", "Found header count: "+k );
				
				// Append mode makes the resource headers from each install accumulate in one
				// description file.
				OutputStream desc_stream = SDLActivity.mSingleton.openFileOutput( "update_desc.bin", SDLActivity.mSingleton.MODE_APPEND );
				
				entries = new UpgradeEntry[ k ];
				
				for( int i=0; i<k; i++ )
				{
					int sz = ReadInt( mf );
					
					IntLog.d( "MCdev2", "Size of name: "+(sz + 1) );
					
					// The trailing zero byte goes to the description file as part of the sz + 1
					// bytes, but substring drops it from str_name.
					byte[] name = new byte[ sz + 1 ];
					mf.read( name, 0, sz );
					name[ sz ] = 0;
					
					String str_name = new String( name );
					str_name = str_name.substring( 0, sz );
					IntLog.d( "MCdev2", "Loaded name: "+str_name );
					
					long filename = ReadLong( mf );
					int offset = ReadInt( mf );
					int size = ReadInt( mf );				
					
					int compr_size = ReadInt( mf );
					int packOffset = ReadInt( mf );
					int packSize = ReadInt( mf );
					long millisec = ReadLong( mf );
					
					int version = ReadInt( mf );
					
					// An entry whose name begins with "kingdom.so" is a code library: it gets no
					// description header and no version prefix.
					boolean codeVersion = str_name.startsWith( "kingdom.so" );
					
					if( codeVersion == false )
					{
						// Header of the resource entry is passed on to the description file
						WriteInt( desc_stream, sz + 1 );
					    desc_stream.write( name, 0, sz + 1 );
		   			    // The int casts keep only the low 32 bits of the 8-byte file id and
		   			    // timestamp.
		   			    WriteInt( desc_stream, (int)filename );
		   			    WriteInt( desc_stream, offset );
		   			    WriteInt( desc_stream, size );
		   			    						   	
		   			    WriteInt( desc_stream, compr_size );
		   			    WriteInt( desc_stream, packOffset );
		   			    WriteInt( desc_stream, packSize );
		   			    
		   			    WriteInt( desc_stream, (int)millisec );
					}
					else
					{
						IntLog.d("libso", "Found new code version" ); 
					};
					
					{		   			    
						UpgradeEntry entry = new UpgradeEntry();
						entry.name = str_name;
						entry.offset = packOffset;
						entry.size = packSize;					
						
						entry.version = version;
						
						if( codeVersion == false )
						{						
							// A resource file id of 123 becomes the file up_123.jet.
							entry.alias = "up_"+filename+".jet";
						}
						else
						{
							// remember the previous library, it is removed once install succeeds
							if( prevLibrary == null )
								prevLibrary = mLibararyName;
							
							// save library with unique name
							entry.alias = "libkingdom_v"+version+".so";
							// set this library to load
							mLibararyName = entry.alias;
							IntLog.d("libso", "Now library will load: "+mLibararyName );
						};
						entries[ i ] = entry;		   			    						   				   			   	    						   				   			   	    
					};
					
				};
				
				// Close description file, process all collected files...
				desc_stream.close();
				for( int i=0; i<k; i++ )
				{
					OutputStream os = null;
					
					IntLog.d( "MCdev2", "Installing upgrade filenum: "+i+" name: "+entries[i].alias );
					
					// Mode 0 is MODE_PRIVATE, which overwrites an existing file with the same
					// alias.
					os = SDLActivity.mSingleton.openFileOutput( entries[i].alias, 0 );
					
					boolean codeVersion = entries[i].name.startsWith( "kingdom.so" );
					
					if( codeVersion == false )
					{
						// Each resource file starts with its 4-byte version before the payload
						// bytes.
						WriteInt( os, entries[i].version );
					};
					
					// A missing '@' separator throws, which marks the install as failed.
					if( mf.read() ==  '@' )
					{
						byte[] buff = new byte[ entries[i].size];				
						mf.read( buff, 0, buff.length );
						os.write( buff, 0, entries[i].size );
					}
					else
					{
						throw new Exception("Splitter between files not found");
					};
					
				
					os.close();  
					
				};
				
				IntLog.d( "MCdev2", "Installing upgrade OK" );
				
				ok = true;
				
				SaveMetaData();
			};
			
		}
		catch( Exception e )
		{
			IntLog.d( "MCdev2", "Installing upgrade failed: "+e.toString() );
			
			ok = false;
		}
		finally
		{
			try
			{
				if( mf != null )
					mf.close();
			}catch( Exception e )
			{
			};
			
			
			
			try
			{
				// update.bin is deleted whether the install succeeded or failed.
				SDLActivity.mSingleton.deleteFile( "update.bin" );
			}catch( Exception e )
			{
			};
		};
		
		// On success the target version becomes current, state returns to 0, and the old library
		// file is deleted if the name changed and the file exists and is non-empty. The game then
		// restarts.
		if( ok == true )
		{
			// Install successfull, restart app...
			
			curVersion = upgradeVersion;
			upgradeState = 0;
			SaveMetaData();
			
			// ensure the previous library is removed
			if( prevLibrary != null && !prevLibrary.equals( mLibararyName ) )
			{
				try
				{
					File mLibraryFile = SDLActivity.mSingleton.getFileStreamPath(prevLibrary);
					if( mLibraryFile.exists() && mLibraryFile.length() > 0 )
					{
						SDLActivity.mSingleton.deleteFile( prevLibrary );
					};
				}catch( Exception e)
				{
					IntLog.d("libso", "Failed to delete previous library: "+prevLibrary );
				};
			};
			
			SDLActivity.RestartGame();
		}
		else
		{
			// Only the in-memory name needs restoring, because the saved preferences still hold
			// the name written before parsing began.
			if( prevLibrary != null )
				mLibararyName = prevLibrary;
		};
		
			
	};
	/**
	 * Reads one 4-byte little-endian int from the response body and returns 0 on a non-2xx status
	 * or any exception.
	 */
	public int GetSizeForPacks( String url )
	{
		InputStream is = null;
		
		try
		{
			URL urlObj = new URL( url );
			IntLog.d("MCdev3", "Size request: "+url );		
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			conn.connect();
			if( conn.getResponseCode() / 100 != 2 )
			{
				IntLog.d("MCdev2", "Server response code != 200" );
				throw new Exception();
			};
			
			is = conn.getInputStream();				
			
			int size = AutoUpgrade.ReadInt( is );
						
			is.close();
			
			IntLog.d("MCdev3", "Update size: "+size );
			
			return( size );
			
		}catch( Exception e )
		{
			try
			{
				if( is != null )
					is.close();
			}catch( Exception ee )
			{				
			};
			
			return( 0 );
		}
		finally
		{
			try
			{
				if( is != null )
					is.close();
			}catch( Exception ee )
			{				
			};
		}	
	};	
	
};
