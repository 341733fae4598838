/*
 * Runs downloads of shared files from the card as a background service, and starts at most one
 * task per loop pass. Three static lists hold the state in parallel: downloadFolders[i] is a
 * target folder, downloadRecords[i][j] a stored record and downloadTasks[i][j] the task built from
 * that record, so every add or remove must touch the same i and j in each list. onCreate starts
 * InitTask, whose first run restores tasks from the stored records and then sends message 2 to
 * start DownloadLoop. Later runs, started by message 0, move pendingShares into the lists through
 * enqueueDownload. DownloadLoop sleeps on lock and calls startNextTask when no task is
 * downloading, and a task reaching state 5 or 8 calls onTaskFinished, which moves the finished
 * file into place and removes its entries.
 */
package com.ralbemex.ezshare.imageview.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralbemex.share.CardConnection;
import com.ralbemex.share.FileInfo;
import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.beauty.BeautyFolder;
import com.ralbemex.ezshare.beauty.BeautyGallery;
import com.ralbemex.ezshare.beauty.BeautyItem;
import com.ralbemex.ezshare.imageview.DirSizeUtils;
import com.ralbemex.ezshare.imageview.DownloadActive;
import com.ralbemex.ezshare.imageview.DownloadFinish;
import com.ralbemex.ezshare.imageview.LocalFolderActive;
import com.ralbemex.ezshare.imageview.PhotoHostActive;
import com.ralbemex.ezshare.imageview.ThumbGridActive;
import com.ralbemex.ezshare.service.UpdatePhotoService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadService extends Service{
	/**
	 * One group per folder; group i lines up with downloadFolders and downloadRecords at the same
	 * index, and task j is built from record j of that group.
	 */
	public static List<List<DownloadTask>> downloadTasks = Collections.synchronizedList(new ArrayList<List<DownloadTask>>());
	/**
	 * Shared files waiting to be queued. A later InitTask run drains it while the card is
	 * connected and clears it otherwise.
	 */
	public static List<FileInfo> pendingShares = Collections.synchronizedList(new ArrayList<FileInfo>());
	/**
	 * DownloadLoop waits on it. The task listener, message 3 and InitTask notify it to wake the
	 * loop before its timeout.
	 */
	Object lock;//线程同步锁
	Object notifyLock;
	public static boolean running = true;//总开关，为false时下载循环结束
	public static List<List<DownloadRecord>> downloadRecords = Collections.synchronizedList(new ArrayList<List<DownloadRecord>>());
	public static List<File> downloadFolders = Collections.synchronizedList(new ArrayList<File>());
	/**
	 * Only DownloadLoop reads and clears it here. When it is true and the card is connected, error
	 * tasks are reset to ready.
	 */
	public static boolean needsReload = false;//连接恢复后是否需要重置出错的任务
	Thread worker;
	private Thread initThread;
	/**
	 * Selects InitTask's branch: only the first run restores from stored records, and each later
	 * run queues pending shares.
	 */
	boolean initPending = true;
	/**
	 * startNextTask clears it when the card is not connected, which stops new starts until message
	 * 1 or a reload sets it again.
	 */
	boolean downloadAllowed = true;//允许下载标志
	private CardConnection shareStorage = EZApplication.shareManager;//影像存储对像
	public static MessageHandler taskHandler;//状态处理器
	DownloadConfig downloadStore = EZApplication.photoDownloader;//下载历史记录数据对像
	/**
	 * Runs on whichever thread changes the task's state. States 5 and 8 end the task and wake the
	 * loop so the next one can start.
	 */
	DownloadListener2 taskListener = new DownloadListener2(){//下载任务状态监听器
		@Override
		public void onStateChanged(DownloadTask task, int state) {
			if( state == 5 || state == 8 ){//5:完成 8:取消
				onTaskFinished(task);//任务完成/取消后执行此方法
				synchronized(lock){
					lock.notify();
				}
			}
		}
		
	};
	boolean ready = true;//初始化完成标志
	boolean loading = true;
	/**
	 * Counts delayed resends of message 1 while the card is not yet connected.
	 */
	private int retryCount = 0;//等待连接的重试次数

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		lock = new Object();
		notifyLock = new Object();
		// The handler must exist before InitTask runs, because the first InitTask run sends it
		// message 2.
		taskHandler = new MessageHandler();
		initThread = new Thread(new InitTask());
		initThread.start();	//初始化下载进程
	}
	/**
	 * Message 1 retries failed tasks after a reconnect, 2 starts the loop thread, 0 runs InitTask
	 * again to queue pending shares, and 3 wakes the loop.
	 */
	public class MessageHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
					downloadAllowed = true;
					if( EZApplication.isCardConnected ){
						retryCount = 0;
						String sessionKey = UpdatePhotoService.sessionKey;					
						// Held while indexing, as onTaskFinished holds it while it removes.
						synchronized( downloadTasks ){
							for( int i = 0; i < downloadTasks.size(); i++ ){
								for( int j = 0; j < downloadTasks.get(i).size(); j++ ){
									DownloadTask task = downloadTasks.get(i).get(j);
									// A task in state 6 or 7 returns to ready when both keys match
									// or either key is missing. With two different keys it stays
									// at 7.
									if( task.getState() == 6 || task.getState() == 7 ){//6:出错 7:授权错误
										if( sessionKey != null && downloadRecords.get(i).get(j).getSessionKey() != null ){//双方都有授权码时才比较
											if( sessionKey.equals(downloadRecords.get(i).get(j).getSessionKey()) )
												task.updateState(2);//任务准备就绪
											else
												task.updateState(7);//授权错误
										}else
											task.updateState(2);//任务准备就绪
									}
								}
							}
						}
						if( DownloadActive.handler != null ){
							Message m = new Message();
							m.what = -1;
							DownloadActive.handler.sendMessage(m);
						}
					} else if( retryCount < 2 ){
						Message m = obtainMessage(1);
						this.sendMessageDelayed(m, 2000);
						retryCount++;
					}else
						retryCount = 0;
				break;
			case 2:
					startLoader();
				break;
			case 0:
					new Thread(new InitTask()).start();
				break;
			case 3:
				synchronized( lock ){
					lock.notify();
				}
				break;
			}
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Only creates the thread, replacing any earlier worker. The thread starts when message 2
		// reaches startLoader.
		worker = new Thread( new DownloadLoop() );
		System.out.println("start again");
	}
	/**
	 * Starting the same Thread object a second time throws IllegalThreadStateException, so each
	 * worker object can be started only once.
	 */
	public void startLoader() {
		if( worker == null )
			worker = new Thread( new DownloadLoop() );
		worker.start();
	}
	/**
	 * Each pass resets tasks after a reconnect, then starts a task only if none is in state 0. It
	 * then waits on lock for up to 5 s, or 30 s when there are no groups.
	 */
	class DownloadLoop implements Runnable{
		@Override
		public synchronized void run() {
			while( running ){
				if( downloadTasks.size() > 0 ){//如果下载队列大于0则开始下载循环
					if( needsReload && shareStorage.isConnected() ){//判断是否故障恢复后进行重置
						// Held while indexing, as onTaskFinished holds it while it removes.
						synchronized( downloadTasks ){
							for( int i = 0; i < downloadTasks.size(); i++ ){
								for( int j = 0; j < downloadTasks.get(i).size(); j++ ){
									DownloadTask task = downloadTasks.get(i).get(j);
									String sessionKey = shareStorage.getSessionKey();
									DownloadRecord record = downloadRecords.get(i).get(j);
									if( task.getState() == 6 )//如果任务之前处于出错(error)状态则重置
										task.setState(2);
									// Unlike message 1, a task with a key error is reset here only
									// when the record's key equals the card's current key.
									if( task.getState() == 7 && record.getSessionKey().equals(sessionKey) )//授权码已匹配
										task.setState(2);
								}
							}
						}
						needsReload = false;
						downloadAllowed = true;
					}
					loading = false;
					if( downloadAllowed ){//若允许下载
						try{
							//有任务正在下载(状态0)时不启动新任务
							boolean okay = true;
							// Looks for a running task. The first one found stops the search, and
							// its record takes the task's size if the record held none.
							for( int i = 0; i < downloadTasks.size(); i++ ){
								for( int j = 0; j < downloadTasks.get(i).size(); j++ ){
									DownloadTask task = downloadTasks.get(i).get(j);
									if( task.getState() == 0 ){
										DownloadRecord record = downloadRecords.get(i).get(j);
										if( record.getFileSize() == 0 ){
											record.setFileSize(task.getFileSize());
											downloadRecords.get(i).set(j, record);
										}
										okay = false;
										break;
									}
								}
								if( ! okay )
									break;
							}
							
							if( okay )
								startNextTask();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					try {//等待任务状态变化
						synchronized(lock){
							lock.wait(5000);
						}
					} catch(Exception e){
						// If waiting fails, the loop still sleeps 5 s before its next pass.
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e1) {}
					}
				}else{
					try {//等待从新安排下载任务
						synchronized(lock){
							lock.wait(30000);
						}
					} catch(Exception e){
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e1) {}
					}
				}
			}
		}
	}
	
	/**
	 * Holding pendingShares makes runs take turns, so the first restore finishes before any later
	 * run queues shares.
	 */
	class InitTask implements Runnable{
		@Override
		public void run() {
		synchronized(pendingShares){
			if( initPending ){//首次运行时从下载记录恢复任务
				initPending = false;
				DownloadScanner scanner = new DownloadScanner();
				downloadRecords.addAll(scanner.scanRecords(downloadStore,true));//扫描器扫描出下载任务记录
				downloadFolders.addAll(scanner.getFolders());//扫描器扫描出下载文件夹
				for( int i = 0; i < downloadRecords.size(); i++ ){
					for( int j = 0; j < downloadRecords.get(i).size(); j++ ){
						// The task group for i is created at the first record of group i, so each
						// task sits at the same i and j as its record.
						if( i >= downloadTasks.size() )
							downloadTasks.add(new ArrayList<DownloadTask>());
						DownloadRecord record = downloadRecords.get(i).get(j);
						DownloadTask task = new DownloadTask(DownloadService.this, record, downloadStore);
						// Stored state 2 restores the task as 1, and stored state 3 restores it as
						// 4. Any other state keeps whatever state the DownloadTask constructor
						// set.
						if( record.getState() == 2 ){
							task.updateState(1);
						}else if( record.getState() == 3 ){
							task.updateState(4);
						}
						task.setListener(taskListener);
						downloadTasks.get(i).add(task);
					}
				}
				ready = true;							
				// The handler calls startLoader for message 2, so the loop begins only after every
				// stored task is in the lists.
				taskHandler.sendMessage(taskHandler.obtainMessage(2));//启动下载循环
			}else{//加入新的共享文件
				if( DownloadActive.handler != null ){
					Message msg = new Message();
					msg.what = 1;
					DownloadActive.handler.sendMessage(msg);
				}
					// The thumbnail grid gets a message 1 s later if its handler exists; failing
					// that, the local folder view does.
					if( ThumbGridActive.handler != null ){
						Message msg = new Message();
						msg.what = 0;
						ThumbGridActive.handler.sendMessageDelayed(msg, 1000L);
					}else if( LocalFolderActive.uiHandler != null ){
						Message msg = new Message();
						msg.what = -2;
						LocalFolderActive.uiHandler.sendMessageDelayed(msg, 1000L);
					}
				if( shareStorage.isConnected() ){
					// Each share is removed even when queuing it throws, so one bad entry cannot
					// block the rest.
					while( pendingShares.size() > 0 ){
						try{
							enqueueDownload(pendingShares.get(0));
						}catch( Exception e ){
							e.printStackTrace();
						}
						pendingShares.remove(0);
					}
					// Wakes the loop so new tasks can start without its 5 or 30 s wait.
					synchronized(lock){
						lock.notify();
					}
				}else
					pendingShares.clear();
				ready = true;
			}
		}
		}
	}
	/**
	 * 将共享文件加入下载列表，目标文件夹中已有同名文件时改名为 name(n).ext
	 * @param file
	 */
	private void enqueueDownload(FileInfo file){
		// Type 4 files go to ezShare/files under the first storage root, and all other types go to
		// the cache dir.
		File folder;
		if( file.getType() == 4 )
			folder = new File(new File(EZApplication.storageRoots.get(0), "ezShare"),"files");
		else
			folder = EZApplication.cacheDir;
		File test = new File(folder, file.getName());
		// Drops any name that resolves outside the folder, for example one that contains "..".
		if( ! isInsideFolder(folder, test) )
			return;
		// A file already on disk with the same length counts as downloaded, so nothing is queued.
		if( test.exists() && test.length() == file.getFileSize() )
			return;
		boolean reset = false;
		// With no groups yet, the folder gets group 0, which the indexOf below then finds.
		if( downloadRecords.size() == 0 ){						
			downloadFolders.add(folder);
			downloadRecords.add(new ArrayList<DownloadRecord>());
			downloadTasks.add(new ArrayList<DownloadTask>());
		}
		// indexOf compares with File.equals, which compares path strings, so the same folder
		// written as a different path gets its own group.
		int dir_index = downloadFolders.indexOf(folder);
		if( dir_index == -1 ){
			downloadFolders.add(folder);
			downloadRecords.add(new ArrayList<DownloadRecord>());
			downloadTasks.add(new ArrayList<DownloadTask>());
			dir_index = downloadFolders.size()-1;
		}
		if( downloadRecords.get(dir_index).size() > 0 ){
			for( int i = 0; i < downloadRecords.get(dir_index).size(); i++ ){
				// The same name and createTime in this group means the file is already queued. The
				// same name with another createTime sets reset, which forces a renamed copy.
				if( file.getName().equals(downloadRecords.get(dir_index).get(i).getName()) ){//check if file under this folder
					if( file.getCreateTime().equals(downloadRecords.get(dir_index).get(i).getCreateTime()) ){//check file createtime 
						return;
					}
					reset = true;
				}
			}						
		}
		DownloadRecord record = new DownloadRecord();//带入新的数据(file record)
		record.setCreateTime(file.getCreateTime());
		record.setImgUrl(file.getImgUrl());//raw image download url
		record.setName(file.getName());
		record.setFileSize((int)file.getFileSize());
		record.setThumbUrl(file.getThumbUrl());//thumbnail url
		record.setFolder(folder);
		// A non-empty preview value is stored as the session key; otherwise the card's current key
		// is stored.
		String sessionKey = file.getPreview();
		if( sessionKey == null || sessionKey.length() < 1 )
			sessionKey = shareStorage.getSessionKey();
		record.setSessionKey(sessionKey);
		if( reset || test.exists() ){
			// The extension is lowercased. For example, "IMG_1.JPG" becomes "IMG_1(1).jpg", then
			// "IMG_1(2).jpg".
			// Split at the last dot; a name without one gets no extension.
			int dot = file.getName().lastIndexOf('.');
			String[] name = dot < 0 ? new String[]{file.getName(), ""} : new String[]{file.getName().substring(0, dot), file.getName().substring(dot)};
			// Tries n = 1, 2, and so on until a name is neither held by another record nor on
			// disk. For example, if IMG_1(1).jpg exists with a different length and no record
			// holds that name, reset is false but the file exists, so j moves on to 2.
			for( int j = 1; true; j++ ){
				test = new File(folder, name[0]+"("+j+")"+name[1].toLowerCase());
				reset = false;
				for( int i = 0; i < downloadRecords.get(dir_index).size(); i++ ){
					if( test.getName().equals(downloadRecords.get(dir_index).get(i).getName()) ){//check if different file possesses this name
						if( record.getCreateTime().equals(downloadRecords.get(dir_index).get(i).getCreateTime()) ){//check tmpname file createtime 
							return;//record with same createtime & filename detected
						}
						reset = true;
						break;
					}
				}							
				if( test.exists() && test.length() == record.getFileSize() ){//file with same length detected
					return;
				}
				if( ! reset && ! test.exists() ){
					record.setName(test.getName());
					break;
				}
			}
		}
		// The record is saved to the store first, then the record and its task are appended at the
		// same position in group dir_index.
		downloadStore.addRecord(record, 0, record.getFolder().getPath());//添加入下载文件
		downloadRecords.get(dir_index).add(record);
		DownloadTask task = new DownloadTask(this, record, downloadStore);//下载任务
		task.setListener(taskListener);
		downloadTasks.get(dir_index).add(task);
		if( DownloadActive.handler != null ){
			Message msg = new Message();
			msg.what = 1;
			Bundle data = new Bundle();
			data.putInt("group",dir_index);
			// The new task is always the last one in its group.
			data.putInt("index", downloadTasks.get(dir_index).size()-1);
			msg.setData(data);
			DownloadActive.handler.sendMessage(msg);
		}
	}
	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The separator is appended
	 * so that /a/files2/x does not count as inside /a/files. Any IOException returns false.
	 */
	private static boolean isInsideFolder(File folder, File target) {
		try {
			String base = folder.getCanonicalPath();
			String path = target.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Handles the first group that holds the task's record. State 8 deletes the partial .tmp file;
	 * otherwise the .tmp file is renamed to the final name and added to the gallery or the media
	 * store. Then the record and task leave the lists, the screens are told, the stored record is
	 * deleted and the media scanner is asked to scan the file. Everything runs while holding the
	 * BeautyGallery.folders lock, because it edits folder item lists.
	 */
	private void onTaskFinished(DownloadTask task) {
		synchronized (BeautyGallery.folders) {
			boolean notify = false;
			boolean inCache = false;
			for( int i = 0; i < downloadTasks.size(); i++ ){
				// indexOf depends on how DownloadRecord.equals matches the task's record.
				int index = downloadRecords.get(i).indexOf(task.getRecord());
				if( index > -1 ){
					DownloadRecord record = downloadRecords.get(i).get(index);
					File tmpFile = new File( record.getFolder(), record.getName() + ".tmp");
					File newFile;
					if( task.getState() == 8 ){//任务已取消
						if( tmpFile.exists() )
							tmpFile.delete();
						// The cancel is saved as record state 5 with flag 1. newFile names the
						// removed .tmp path, and the scan broadcast below uses it.
						record.setState( 5 );
						downloadStore.updateRecord(record, 1, record.getFolder().getPath());
						newFile = tmpFile;
					} else {
						newFile  = new File( record.getFolder(), record.getName() );
						// notify is set only when the final file did not exist yet. inCache is
						// true when the target is ezShare/files under the first storage root.
						if( !newFile.exists() ){
							notify = true;
							File cacheDir = new File(new File(EZApplication.storageRoots.get(0),"ezShare"),"files");
							inCache = record.getFolder().getPath().equals(cacheDir.getPath());
						}
						boolean refreshed = false;
						// The .tmp file is moved into place only when there is no final file or
						// its length differs from the record's. A failed rename clears notify.
						if( tmpFile.exists() && ( !newFile.exists() || newFile.length() != record.getFileSize() ) ){
							if( tmpFile.renameTo(newFile) ){
								// A result of -1 from queryMediaId leads to the branches below.
								// Images are then added to the gallery folder whose path matches
								// the file's parent, and videos are inserted into the media store.
								int orientation = DirSizeUtils.queryMediaId(getBaseContext().getContentResolver(), newFile);
								if( orientation == -1 && newFile.exists() && DirSizeUtils.isImageFile(newFile.getName()) ){
										orientation = DirSizeUtils.getOrientation(getBaseContext().getContentResolver(), newFile);//get file orientation
										String folder = newFile.getParent();
										for( int j = 0; j < BeautyGallery.folders.size(); j++ ){
											BeautyFolder bf = BeautyGallery.folders.get(j);
											// Adds a trailing slash when the gallery path has one,
											// so that the two path strings compare equal. The new
											// item goes first in the list.
											if(bf.getPath().endsWith("/") && !folder.endsWith("/"))
												folder += "/";
											if( folder.equals(bf.getPath()) ){
												BeautyItem addnew = new BeautyItem();//set beauty item properties
							        			addnew.setPath(newFile.getPath());
							        			addnew.setName(newFile.getName());
							        			addnew.setOrientation(orientation);
							        			addnew.setSize((int)newFile.length());
							        			addnew.setModifiedTime(newFile.lastModified());
							        			addnew.setDateTaken(newFile.lastModified());
							        			bf.getItems().add(0, addnew);
							        			bf.setCount(bf.getItems().size());
												break;
											}
										}
								}else if( orientation == -1 && newFile.exists() && EZApplication.shareManager.isVideoFile(newFile.getName()) ){
									DirSizeUtils.insertVideo(getBaseContext().getContentResolver(), newFile);
								}
							}else
								notify = false;
						}else{
							// Reached when there is no .tmp file, or when the final file exists
							// with the record's length.
							if( tmpFile.exists() ){//已有相同长度的文件
								DirSizeUtils.scanFile(this, tmpFile);
								String folder = tmpFile.getParent();
					        	String fpath = tmpFile.getPath();
								for( int j = 0; j < BeautyGallery.folders.size(); j++ ){
									BeautyFolder bf = BeautyGallery.folders.get(j);
					        		if( bf.getPath().endsWith("/") && !folder.endsWith("/") )
					        			folder += "/";
					        			if( folder.equals(bf.getPath()) ){
					        			// Any item with the .tmp path is removed and a fresh one
					        			// is put first. The outer loop stops only after such a
					        			// replacement.
					        			for( int k = 0; k < bf.getCount(); k++ ){
					        				BeautyItem item = bf.getItems().get(k);
					        				if( item.getPath().equals(fpath) ){
					        					bf.getItems().remove(k);
					        					bf.setCount(bf.getItems().size());
					        					refreshed = true;
					        					break;
					        				}
					        			}
					        			int orientation = DirSizeUtils.getOrientation(getBaseContext().getContentResolver(), tmpFile);
										BeautyItem addnew = new BeautyItem();//set beauty item properties
					        			addnew.setPath(tmpFile.getPath());
					        			addnew.setName(tmpFile.getName());
					        			addnew.setOrientation(orientation);
					        			addnew.setSize((int)tmpFile.length());
					        			addnew.setModifiedTime(tmpFile.lastModified());
					        			addnew.setDateTaken(tmpFile.lastModified());
					        			bf.getItems().add(0, addnew);
					        			bf.setCount(bf.getItems().size());
										if( refreshed )
											break;
									}
								}	
							}
							// newFile now names the .tmp path, so the broadcast below scans that
							// path.
							newFile = tmpFile;
						}
						// Completion is saved as record state 4 with flag 0, before the stored
						// record is deleted below.
						record.setState( 4 );
						downloadStore.updateRecord(record, 0, record.getFolder().getPath());
					}
					if( notify ){//notify mainhost
						if( PhotoHostActive.mainHandler != null ){
							Message msg = new Message();
							msg.what = 0;
							Bundle data = new Bundle();
							data.putBoolean("fileNew", inCache);
							msg.setData(data);
							PhotoHostActive.mainHandler.sendMessage(msg);
							// Files outside ezShare/files are also listed as new for the local
							// folder view once its adapter is ready.
							if( ! inCache && LocalFolderActive.adapterReady ){
								LocalFolderActive.newFiles.add(newFile);
							}
						}
					}
					if( DownloadFinish.isShowing ){
						// The record is read before it is removed from the list below.
						DownloadFinish.finishedRecords.add(downloadRecords.get(i).get(index));
						DownloadFinish.handler.sendEmptyMessage(0);
					}
					// Record and task are removed at the same index so the lists stay parallel. An
					// emptied group is dropped from all three lists, which shifts every later
					// group index down by one. Holding downloadTasks keeps the loop and the
					// handler, which index the lists under it, from seeing them half changed.
					synchronized( downloadTasks ){
						downloadRecords.get(i).remove(index);
						downloadTasks.get(i).remove(index);
						if( downloadRecords.get(i).size() < 1 ){
							downloadFolders.remove(i);
							downloadRecords.remove(i);
							downloadTasks.remove(i);
						}
					}
					// The screen gets the group and index the task held before it was removed.
					if( DownloadActive.handler != null ){
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putInt("group",i);
						data.putInt("index", index);
						msg.setData(data);
						DownloadActive.handler.sendMessage(msg);
					}
					downloadStore.deleteRecord(record.getImgUrl(), record.getName(), record.getFolder());
					Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
					mediaScanIntent.setData(Uri.fromFile(newFile));
					getBaseContext().sendBroadcast(mediaScanIntent);
					break;
				}
			}
		}
	}
	/**
	 * Walks the groups in order and handles each task in state -1 or 2. With no card connection
	 * the task is set to 6 and downloadAllowed is cleared. With no session key it is set to 4, and
	 * with a different record key it is set to 7. With a matching key it runs on a low-priority
	 * thread, and the walk stops. Tasks that fail do not stop the walk, so one call can mark
	 * several tasks before starting one.
	 */
	private void startNextTask(){
		Message msg = new Message();
		msg.what = -1;
		boolean okay = false;
		for( int i = 0; i < downloadTasks.size() && i <= downloadTasks.size(); i++ ){
			for( int j = 0; j < downloadTasks.get(i).size() && j < downloadRecords.get(i).size(); j++ ){//in case list resized
				DownloadTask task = downloadTasks.get(i).get(j);
				if( task.getState() == -1 || task.getState() == 2 ){
					boolean available = shareStorage.isConnected();
					if( available ){
						String sessionKey = this.shareStorage.getSessionKey();
						DownloadRecord record = downloadRecords.get(i).get(j);
						if( sessionKey == null ){
							task.updateState(4);
							downloadTasks.get(i).set(j, task);
							downloadStore.updateStatus(record.getImgUrl(), record.getName(), "error", record.getFolder());
							if( DownloadActive.isShowing ){
								msg = DownloadActive.handler.obtainMessage();
								msg.what = -1;
								DownloadActive.handler.sendMessage(msg);
							}
						} else {
							// A record without a key takes the card's current key, so the
							// comparison below matches and the task starts.
							if( record.getSessionKey() == null ){
								record.setSessionKey(sessionKey);
								downloadRecords.get(i).set(j, record);
								downloadStore.updateSessionKey(record.getImgUrl(), record.getName(), sessionKey, record.getFolder());
							}
							if( record.getSessionKey().equals(sessionKey) ){
								task.setStopped(false);
								task.updateState(0);
								Thread thread = new Thread(task);
								thread.setPriority(Thread.MIN_PRIORITY);
								thread.start();
								okay = true;
								if(DownloadActive.isShowing){
									msg = DownloadActive.handler.obtainMessage();
									msg.what = -1;
									DownloadActive.handler.sendMessage(msg);
								}
							}else{
								task.updateState(7);
								downloadTasks.get(i).set(j, task);
								if( DownloadActive.isShowing ){
									msg = DownloadActive.handler.obtainMessage();
									msg.what = -1;
									DownloadActive.handler.sendMessage(msg);
								}
							}
						}
					}else{
						downloadAllowed = false;//net disconnected, stop downloading
						task.setState(6);
						downloadTasks.get(i).set(j, task);
						if( DownloadActive.isShowing ){
							msg = DownloadActive.handler.obtainMessage();
							msg.what = -1;
							DownloadActive.handler.sendMessage(msg);
						}
					}
					if( okay )
						break;
				}
			}
			if( okay )
				break;
		}
		loading = true;
	}
}
