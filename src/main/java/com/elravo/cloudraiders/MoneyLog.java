/*
 * Keeps an ordered list of records, each holding action, value, cost and time, mirrored in the
 * private app file "mc_ml.bin". The constructor loads the file, and each insert or removeEntries
 * rewrites the whole file, so memory and disk agree after every change. Entries leave from the
 * front, so the list works as a queue read through getEntry and HasRecords. The file holds an int
 * count and then, for each record, three ints and a long.
 */
package com.elravo.cloudraiders;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class MoneyLog
{
	/**
	 * One log row; ReadFile uses the no-argument constructor and fills the fields one by one.
	 */
	public class FileDBRecord
	{ 
		public int action;
		public int value;
		public int cost;	
		public long time;
		
		public FileDBRecord()
		{ 
		
		} 
		
		public FileDBRecord(int anAction, int aValue, int aCost, long aTime)
		{ 
			action = anAction;
			value = aValue;
			cost = aCost;
			time = aTime;		
		} 	
	}
	
	private Vector<FileDBRecord> fileRecords;
	
	 /**
	  * Clearing first makes a read replace the list instead of appending to it. A missing file is
	  * ignored and leaves the log empty; other errors print a trace and keep the records read so
	  * far.
	  */
	 private void ReadFile()
	    {	    
	    	  fileRecords.removeAllElements();
	    	  
	    	  try
	    	  {
	    		  final String filename = "mc_ml.bin";
	    		  FileInputStream fis = SDLActivity.mSingleton.openFileInput(filename);	    	      
	    		  ObjectInputStream ois = new ObjectInputStream(fis);
	    		  
	    		  // The count header comes first, and the reads of action, value, cost and time
	    		  // must follow the order UpdateFile writes them in.
	    		  int numObjects = ois.readInt();
	    		  
	    		  for (int i=0;i<numObjects;i++)
	    		  {
	    			  FileDBRecord cur = new FileDBRecord();
	    			  cur.action = ois.readInt();
	    			  cur.value = ois.readInt();
	    			  cur.cost = ois.readInt();	    			  
	    			  cur.time = ois.readLong();
	    			  
	    			  fileRecords.add(cur);
	    		  }
	    		  
	    		 ois.close();
	    		 fis.close();
	    	  }  	  
	    	  catch (FileNotFoundException fe)
	    	  {
	    	  }
	    	  catch (Exception e)
	    	  {
	    		  e.printStackTrace();
	    	  }
	    }
	    
	    /**
	     * MODE_PRIVATE truncates the file, so the whole list is written again on each call and the
	     * work grows with the list; an error partway can leave the file partly written.
	     */
	    private void UpdateFile()
	    {
	    	  try
	    	  {	    		  
	    	      //deletes the old one, overwrites new
	    		  final String filename = "mc_ml.bin";		  
	    	      FileOutputStream fos = SDLActivity.mSingleton.openFileOutput(filename, Context.MODE_PRIVATE);
	    	      
	    	      ObjectOutputStream oos = new ObjectOutputStream(fos);
	    	      oos.writeInt(fileRecords.size());
	    	      
	    	      for (FileDBRecord cur: fileRecords)
	    	      {
	    	    	  oos.writeInt(cur.action);
	    	    	  oos.writeInt(cur.value);
	    	    	  oos.writeInt(cur.cost);	    	    	  	    	  
	    	    	  oos.writeLong(cur.time);	    	  
	    	      }
	    		  	    	      
	    	      oos.flush();
	    	      fos.flush();
	    		  
	    	      oos.close();
	    	      fos.close();
	    	  } 
	    	  catch (Exception e)
	    	  {
	    		  e.printStackTrace();
	    	  }
	    } 
	
	public MoneyLog()
	{		
	   try
	   {		  
		   // Must exist before ReadFile, which clears it; 10 is only the starting capacity.
		   fileRecords = new Vector<FileDBRecord>(10);
		   ReadFile();
	   }
	   catch (Exception e) 
	   {
		   e.printStackTrace();
	   }
	}
	
	public void insert(int action, int value, int cost, long time)
	{
		try
		{		
			fileRecords.add(new FileDBRecord(action, value,  cost, time));
			UpdateFile();	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes up to count of the oldest entries, e.g. 3 records and count 5 remove all 3; a count
	 * of zero or less only rewrites the file.
	 */
	public void removeEntries(int count)
	{		
		try
		{
			for (int i=0;(i<count);i++)
			{			
				if (fileRecords.size()>0)
					fileRecords.removeElementAt(0);			
			}			
			UpdateFile();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when anIndex is at or past the end; a negative index throws from elementAt.
	 */
	public FileDBRecord getEntry(int anIndex)
	{							
		if (fileRecords.size()>anIndex)
		{
		return fileRecords.elementAt(anIndex);
		}
		else
			return null;
	}
	
	public boolean HasRecords()
	{
	   return (fileRecords.size()>0);
	}
}
