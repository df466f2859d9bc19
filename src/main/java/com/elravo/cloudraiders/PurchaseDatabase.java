/*
 * Holds in-app purchase records until both the user side and the server side have confirmed them,
 * then deletes them. A single instance from GetInstance picks one of two stores in its
 * constructor: a serialized list in the file cr_dbj.bin, kept in memory in fileRecords, or the
 * SQLite table "pending" in kingdom.db. Every public method branches on useFileDB. insertOrder
 * adds a record with both confirmations at zero, userReceivedItem and serverReceivedItem each set
 * one confirmation, and queryAllPurchasedItems returns the first record still missing the
 * requested one. All mutating calls synchronize on the instance.
 */
package com.elravo.cloudraiders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class PurchaseDatabase 
{
    /**
     * These names are used by ContentValues, by HISTORY_COLUMNS and by getColumnIndex lookups, and
     * must match the column names in createPurchaseTable.
     */
    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    static final String HISTORY_USER_RECEIVED_COL = "userRecv";
    static final String HISTORY_SERVER_RECEIVED_COL = "serverRecv";

    /**
     * Inner non-static class, so it is only created through a PurchaseDatabase instance. state and
     * purchaseTime are kept as decimal strings. mPurchaseData and mPurchaseSign are saved only by
     * the file store; records built from SQLite leave them null.
     */
    public class FileDBRecord
    {
    	public String orderID;
    	public String productID;
    	public String developerPayload;
    	public String state;
    	public int userRecv;
    	public int serverRecv;
    	public String purchaseTime;
    	
    	public String mPurchaseData;
    	public String mPurchaseSign;
    }

    /**
     * Created only by the constructor when useFileDB is true, so file-mode methods depend on that.
     */
    static private Vector <FileDBRecord> fileRecords;
    static private boolean useFileDB = true;

    static private PurchaseDatabase mSingleton = null;

    /**
     * Counts every call, including those that return the existing instance. In SQLite mode close
     * decrements the same counter, so the helper closes only after one close per GetInstance.
     */
    public static PurchaseDatabase GetInstance(Context context)
    {    	
        instanceCount++;
        if(mSingleton != null)
        	return mSingleton;
        mSingleton = new PurchaseDatabase(context);
        
        return mSingleton;
    }
    
    private static final String PURCHASE_TABLE_NAME = "pending";
    private static final String[] HISTORY_COLUMNS = { HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL,
      HISTORY_STATE_COL, HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL, 
      HISTORY_USER_RECEIVED_COL, HISTORY_SERVER_RECEIVED_COL};

    private static final String DATABASE_NAME = "kingdom.db";    
    private static final int DATABASE_VERSION = 2;

    private static final String TAG = "MC_RTKDatabase";
    
    private static DatabaseHelper mDatabaseHelper;
    private static SQLiteDatabase mDb;

    static final boolean DEBUG = false;
    
    private static int instanceCount = 0;
    
    private class DatabaseHelper extends SQLiteOpenHelper 
    {
        public DatabaseHelper(Context context) 
        {
            // The SQLite helper opens kingdom.db at DATABASE_VERSION, and that value is what
            // onUpgrade compares against.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            createPurchaseTable(db);
            IntLog.d(TAG, "DatabaseHelper onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	IntLog.d(TAG, "DatabaseHelper onUpgrade");

	        // The table is dropped and rebuilt, losing all pending rows, only when newVersion
	        // differs from DATABASE_VERSION.
	        if (newVersion != DATABASE_VERSION)
	        {
	            IntLog.d(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);

	            db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_TABLE_NAME);
	            createPurchaseTable(db);
	        }
        }
        
        private void createPurchaseTable(SQLiteDatabase db)
        {
        	// _id is the primary key, so the replace in insertOrder overwrites an existing row
        	// with the same order id.
        	db.execSQL("CREATE TABLE " + PURCHASE_TABLE_NAME + 
                       "(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, " +
                       "purchaseTime INTEGER, userRecv INTEGER, serverRecv INTEGER)");
        }
    }

    /**
     * Clears the list, then reads a count followed by that many records, in the exact field order
     * UpdateFile writes. A missing file leaves the list empty. An error partway through keeps the
     * records read up to that point.
     */
    private void ReadFile()
    {
    	if(useFileDB == false )
    		return;

		fileRecords.removeAllElements();
	
		FileInputStream fis = null;
		ObjectInputStream ois = null;
	
		try 
		{
			fis = SDLActivity.mSingleton.openFileInput("cr_dbj.bin");
			ois = new ObjectInputStream(fis);
	
			int count = 0;
			
			count = ois.readInt();
			
			for(int i=0; i<count; ++i )
			{
				FileDBRecord rec = new FileDBRecord();

				rec.orderID = (String)ois.readObject();
		    	rec.productID = (String)ois.readObject();
		    	rec.developerPayload = (String)ois.readObject();
		    	rec.state = (String)ois.readObject();
		    	rec.userRecv = ois.readInt();
		    	rec.serverRecv = ois.readInt();
		    	rec.purchaseTime = (String)ois.readObject();
		    	rec.mPurchaseData = (String)ois.readObject();
		    	rec.mPurchaseSign = (String)ois.readObject();
			    
				fileRecords.add(rec);
			}
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if (ois != null) 
			{
				try 
				{
					ois.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}

			if (fis != null) 
			{
				try 
				{
					fis.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rewrites the whole file from fileRecords on every call, starting with the record count. Any
	 * change to the field order here must be matched in ReadFile, or later reads will misalign.
	 */
	private void UpdateFile()
	{
		if(useFileDB == false)
			return;
			
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try 
        {
        	fos = SDLActivity.mSingleton.openFileOutput("cr_dbj.bin", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
        		
        	int len = fileRecords.size();
        	oos.writeInt(len);

        	for(FileDBRecord rec : fileRecords)
        	{
        		oos.writeObject(rec.orderID);
        		oos.writeObject(rec.productID);
        		oos.writeObject(rec.developerPayload);
        		oos.writeObject(rec.state);
        		oos.writeInt(rec.userRecv);
        		oos.writeInt(rec.serverRecv);
        		oos.writeObject(rec.purchaseTime);
        		oos.writeObject(rec.mPurchaseData);
        		oos.writeObject(rec.mPurchaseSign);
        	}
			
            oos.flush();
            fos.flush();            
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            if(oos!=null)
            {
                try 
                {
                	oos.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
            if(fos!=null)
            {
                try 
                {
                	fos.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
	}
	
    private PurchaseDatabase(Context context) 
    {
    	// The TMARKET namespace forces the file store.
    	if(Consts.namespaceType == Consts.NamespaceType.NAMESPACE_TMARKET)
    	{
    		useFileDB = true;
    	}
    	
        mDatabaseHelper = new DatabaseHelper(context);
    	try 
    	{
			// The file is opened only to test whether it exists. Its contents are never read.
			context.openFileInput("rtk_db.bin").close();
			// marker file present, so use the file-based store
			useFileDB = true;
		} 
    	catch (FileNotFoundException e) 
    	{
			// no marker file
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	
        try
        {
            // SQLite is opened only when file mode is not already chosen. If opening fails, the
            // code switches to the file store.
            if(useFileDB == false)
                mDb = mDatabaseHelper.getWritableDatabase();
        }
        catch (SQLiteException e) 
        {
        	useFileDB = true;
        }

        // Force init DB
        if(useFileDB)
        {
        	// Initial capacity 10. ReadFile then loads whatever cr_dbj.bin already holds.
        	fileRecords = new Vector<PurchaseDatabase.FileDBRecord>(10);
        	ReadFile();
        }
    }

    public void close() 
    {
        // In file mode this does nothing and instanceCount is not decremented.
        synchronized (this) 
        {
            if(useFileDB == false)
            {
                instanceCount--;
                if(instanceCount == 0)
                	mDatabaseHelper.close();
            }
        }
    }

    public void insertOrder(String orderID, String productID, Consts.PurchaseState purchaseState, long purchaseTime,
            String developerPayload, String mPurchaseData, String mPurchaseSign) 
    {
        synchronized (this) 
        {
            // In file mode the record is appended even if the same orderID is already stored, so
            // duplicates can exist. SQLite instead replaces the row by _id.
            if(useFileDB)
            {
            	FileDBRecord rec = new FileDBRecord();
            	
        		rec.orderID = orderID;
        		rec.productID = productID;
        		rec.developerPayload = developerPayload;
        		// Stores the enum ordinal as text; for example, ordinal 2 becomes "2".
        		rec.state = "" + purchaseState.ordinal();
        		rec.userRecv = 0;
        		rec.serverRecv = 0;
        		rec.purchaseTime = "" + purchaseTime;
        		rec.mPurchaseData = mPurchaseData;
        		rec.mPurchaseSign = mPurchaseSign;
        		
            	fileRecords.add(rec);
                
                UpdateFile();
            }
            else
            {
                ContentValues values = new ContentValues();
                values.put(HISTORY_ORDER_ID_COL, orderID);
                values.put(HISTORY_PRODUCT_ID_COL, productID);
                values.put(HISTORY_STATE_COL, purchaseState.ordinal());
                values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
                values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
                values.put(HISTORY_USER_RECEIVED_COL, 0);
                values.put(HISTORY_SERVER_RECEIVED_COL, 0);
                
                mDb.replace(PURCHASE_TABLE_NAME, null, values);
            }
        }
    }

    public void userReceivedItem(String orderID)
    {
        synchronized (this)
        {
            if(useFileDB)
            {
            	FileDBRecord found = null;
            	
            	// Only the first record with this id and userRecv 0 is marked. A second call for
            	// the same id therefore marks the next duplicate, if there is one.
            	for(FileDBRecord rec : fileRecords)
            	{
            		if(rec.orderID.equals(orderID) && rec.userRecv == 0 )
            		{
            			rec.userRecv = 1;
            			
            			found = rec;
            			break;
            		}
            	}
            	
            	// The file is rewritten even when no record matched.
            	UpdateFile();

            	if(found == null)
            		return;
                
                String productID = found.productID;
                int userRecv = found.userRecv;
                int serverRecv = found.serverRecv;

                // A record is removed once both sides have confirmed it. For example,
                // serverReceivedItem sets serverRecv to 1 first, then this call sets userRecv to
                // 1, and the record is deleted and the file is written a second time.
                if(userRecv == 1 && serverRecv == 1 )
                {
            		fileRecords.remove(found);
                    
                    UpdateFile();
                }
            }
            else
            {
	            ContentValues values = new ContentValues();
	            values.put(HISTORY_USER_RECEIVED_COL, 1);
	            // Updates every row with this id. The row is then read back to decide whether both
	            // confirmations are now set.
	            mDb.update(PURCHASE_TABLE_NAME, values, "_id=?", new String[] {orderID});
	
	            Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS,
	                    "_id=?", new String[] {orderID}, null, null, null, null);
	
	            if (cursor == null)
	            {
	            	return;
	            }
	            if (!cursor.moveToNext())
	            {
	                cursor.close();
	                return;
	            }
	            
	            String productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
	            int userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
	            int serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
	
	            if(userRecv == 1 && serverRecv == 1 )
	            {
	                mDb.delete(PURCHASE_TABLE_NAME, "_id=?", new String[] {
	                        orderID });	   
	            }
	        }
        }
    }

    public void serverReceivedItem(String orderID)
    {
        synchronized (this)
        {
            if(useFileDB)
            {
            	FileDBRecord found = null;
            	
            	for(FileDBRecord rec : fileRecords)
            	{
            		// Same as userReceivedItem, with the roles of serverRecv and userRecv swapped.
            		if(rec.orderID.equals(orderID) && rec.serverRecv == 0 )
            		{
            			rec.serverRecv = 1;
            			
            			found = rec;
            			break;
            		}
            	}
            	
            	UpdateFile();

            	if(found == null)
            		return;
                
                String productID = found.productID;
                int userRecv = found.userRecv;
                int serverRecv = found.serverRecv;

                if(userRecv == 1 && serverRecv == 1 )
                {
            		fileRecords.remove(found);
                    
                    UpdateFile();
                }
            }
            else
            {
	            ContentValues values = new ContentValues();
	            values.put(HISTORY_SERVER_RECEIVED_COL, 1);
	            mDb.update(PURCHASE_TABLE_NAME, values, "_id=?", new String[] {orderID});
	
	            Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS,
	                    "_id=?", new String[] {orderID}, null, null, null, null);
	
	            if (cursor == null)
	            {
	            	return;
	            }
	            if (!cursor.moveToNext())
	            {
	                cursor.close();
	                return;
	            }
	            
	            String productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
	            int userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
	            int serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
	
	            if(userRecv == 1 && serverRecv == 1 )
	            {
	                mDb.delete(PURCHASE_TABLE_NAME, "_id=?", new String[] {
	                        orderID });	   
	            }
	        }
        }
    }

    /**
     * true looks for a record with userRecv 0 and false looks for one with serverRecv 0. Returns
     * null when every record has that confirmation. In file mode the returned object is the live
     * list entry, so changing it changes fileRecords, though the file is not rewritten.
     */
    public FileDBRecord queryAllPurchasedItems(boolean userReceived)
    {
        synchronized (this) 
        {
            if(useFileDB)
            {
            	FileDBRecord found = null;
            	
            	for(FileDBRecord rec : fileRecords)
            	{
            		if( (userReceived && rec.userRecv == 0) || (!userReceived && rec.serverRecv == 0) )
            		{
            			found = rec;
            			break;
            		}
            	}
            	
            	return found;
            }
            else
            {
	        	Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null, null);
	        	
	        	if(cursor != null)
	        	{
	        		boolean found = false;        	        	
	            	
	        		while(cursor.moveToNext() != false)
	        		{
	        			// Rows are scanned in query order, and the cursor stops on the first
	        			// unconfirmed row so the fields below are read from that row.
	        			int sended = cursor.getInt(cursor.getColumnIndex(userReceived ? HISTORY_USER_RECEIVED_COL : HISTORY_SERVER_RECEIVED_COL));
		            	if(sended == 0)
		        		{
		        			found = true;
		        			break;
		        		}
	        		}
	        		
					// Closing and nulling the cursor makes the code below return null.
					if(found != true)
					{
						cursor.close();
						cursor = null;
					}
				}
	        	
	        	if(cursor != null)
	        	{
	        		// Built fresh from the row, with mPurchaseData and mPurchaseSign left null
	        		// because the table has no such columns.
	        		FileDBRecord rec = new FileDBRecord();
	        		
	        		rec.orderID = cursor.getString(cursor.getColumnIndex(HISTORY_ORDER_ID_COL));
	        		rec.productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
	        		rec.developerPayload = cursor.getString(cursor.getColumnIndex(HISTORY_DEVELOPER_PAYLOAD_COL));
	        		rec.state = cursor.getString(cursor.getColumnIndex(HISTORY_STATE_COL));
	        		rec.userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
	        		rec.serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
	        		rec.purchaseTime = cursor.getString(cursor.getColumnIndex(HISTORY_PURCHASE_TIME_COL));
	        		
	        		cursor.close();
	        		
	        		return rec;
	        	}
	            
	        	return null;
            }
        }
    }
}
