/*
 * Shows a grid of photo thumbnails read from bundled assets, with the column count and cell size
 * worked out from the display width. Tapping a cell opens a detail activity at that position. A
 * long press opens a context menu to set the photo as wallpaper or share it. Below Gingerbread the
 * wallpaper is streamed straight from the asset; on later builds the asset is first copied to a
 * public Pictures folder, registered in the MediaStore and offered to a "set as" chooser. The
 * wallpaperPending flag links the menu handler to a broadcast receiver that confirms a successful
 * change.
 */
package com.mivorio.dev286349.app339694;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery35222 extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_index_gallery35222);

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity instance.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		// -1 marks the theme as not yet read, so the lookup happens once per activity instance.
		if (themeIndex == -1) {
			themeIndex = MenuHelper.getThemeIndex(this);
		}

		ActionBar bar = getSupportActionBar();

		if (bar != null) {
			MenuHelper.setDisplayHomeAsUp(bar, false);
			MenuHelper.applyTheme(bar, themeIndex);
		}

		GridView gridview = (GridView) findViewById(R.id.gridview);

		if (gridview != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			// Worked example for a 500x700 display: min(166, 233) = 166, so columns = 500 / 166 =
			// 3.
			mGalleryItemSize = (Math.min(display.getWidth() / 3, display.getHeight() / 3));
			
			mNumGridColumns = display.getWidth() / mGalleryItemSize;
			
			// The comparison is done in double so any remainder adds a column; with 500 / 166 =
			// 3.01 the grid grows to 4 columns.
			if (mNumGridColumns < (double) display.getWidth() / this.mGalleryItemSize) {
				mNumGridColumns += 1;
			}
			
			// Continuing the example, 500 / 4 - 4 = 121 px per square cell, which keeps the cells
			// slightly narrower than an exact share of the width.
			mGalleryItemSize = display.getWidth() / mNumGridColumns - 4;

			photoAdapter = new PhotoGridAdapter(this);
			gridview.setNumColumns(mNumGridColumns);
			gridview.setAdapter(photoAdapter);

			// The context menu is only attached when at least one of its two actions is available.
			if (m_WpEnabled || this.shareEnabled) {
				registerForContextMenu(gridview);
			}

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The detail activity is looked up by name; if the class cannot be found,
						// the tap is silently ignored.
						Class cls = Class.forName("com.mivorio.dev286349.app339694.Gallery35222_Content");
						Intent intent = new Intent(Gallery35222.this, cls);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The grid position is passed as "index_position" so the detail screen
						// opens on the same photo.
						intent.putExtra("index_position", position);
						startActivity(intent);
					} catch (ClassNotFoundException e) {
					}
				}
			});
		}

		AdHelper.createAdView(this, (LinearLayout) findViewById(R.id.contentLayout));

		StartupHelper.onActivityCreate(this);
	}

	@Override
	public void onDestroy() {
		AdHelper.destroyAdView();
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdHelper.onActivityStart(this);

		MenuHelper.refreshTheme(this.getSupportActionBar(), themeIndex);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdHelper.onActivityStop();
	}

	@Override
	protected void onPause() {
		AdHelper.pauseAdView();
		AdHelper.onActivityPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdHelper.onActivityResume(this);
	}

	@Override
	public void onBackPressed() {
		AdHelper.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
		// Each menu item's id carries the grid position and its group id picks the action:
		// ContextMenu.FIRST (1) for wallpaper and 3 for share, matching the cases in
		// onContextItemSelected.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		if (m_WpEnabled) {
			menu.add(ContextMenu.FIRST, adapterInfo.position, 0, R.string.photo_context_menu_wallpaper);
		}
		
		if (this.shareEnabled) {
			menu.add(3, adapterInfo.position, 0, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = true;
		
		// Items with id -1 did not come from this menu, so they go straight to the superclass.
		if (item.getItemId() != -1) {
			switch (item.getGroupId()) {
			  case 1: // Set as wallpaper
				  if (m_WpEnabled) {
						// Older builds set the wallpaper directly from the asset stream without
						// any chooser.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
							String file_name = getPhotoPath(item.getItemId());
	
							if (file_name != "") {
								try {
									// The flag is raised before setStream so the wallpaper-changed
									// broadcast shows the success toast, and it is cleared again
									// if the stream cannot be opened or written.
									wallpaperPending = true;
									 // Set the wallpaper using an input stream
									InputStream is = getResources().getAssets().open(file_name);
		
									WallpaperManager.getInstance(Gallery35222.this).setStream(is);
									is.close();
								} catch (IOException e) {
									wallpaperPending = false;
									Toast.makeText(Gallery35222.this, R.string.failed_to_set_wallpaper,
											Toast.LENGTH_LONG).show();
								}
							}
						} else if (m_WpEnabled) {
							 // Android 2.3 and higher: offer the image to a "set as" chooser
							String file_name = getPhotoPath(item.getItemId());
	
							if (file_name != "") {
								// Copies the asset into the public Pictures folder and returns a
								// file URI for the copy.
								Uri wallpaperFileUri = prepareWallpaperFile(item
										.getItemId(), m_WpEnabled);
								File wallpaperFile = new File(wallpaperFileUri.getPath());
								String wallpaperFileName = wallpaperFile.getAbsolutePath();
								ContentResolver contentResolver = getContentResolver();
								String[] projection = { Images.ImageColumns._ID, };
								// Looks up an existing MediaStore row whose DATA column matches
								// the copied file's absolute path, so repeated requests reuse one
								// entry.
								Cursor c = contentResolver.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
										Images.ImageColumns.DATA + "=? ",
										new String[] { wallpaperFileName }, null);
								Uri imageMediaStoreUri = null;
	
								if (c != null && c.moveToFirst()) {
									int imageId = c.getInt(c.getColumnIndex(Images.ImageColumns._ID));
									imageMediaStoreUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);
								} else {
									// With no row found, a new entry is inserted, but only when
									// the copy really exists on disk.
									if (wallpaperFile.exists()) {
										// Create a new media store entry for the image
										ContentValues values = new ContentValues();
										values.put(Images.ImageColumns.DATA, wallpaperFileName);
										imageMediaStoreUri = contentResolver.insert(
												Images.Media.EXTERNAL_CONTENT_URI, values);
									}
								}
								// The cursor is closed whether or not a row was found.
								if (c != null) {
									c.close();
								}
	
								if (imageMediaStoreUri != null) {
									// ACTION_ATTACH_DATA with an image MIME type asks other apps
									// to "use this image as", which includes setting it as
									// wallpaper; the choice is left to the user.
									Intent setDataIntent = new Intent(Intent.ACTION_ATTACH_DATA);
									setDataIntent.setDataAndType(imageMediaStoreUri, "image/*");
									setDataIntent.putExtra("mimeType", "image/*");
									Intent destIntent = Intent.createChooser(setDataIntent, getString(R.string.set_as_chooser_title));
									destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									
									try {
										startActivity(destIntent);
									} catch(ActivityNotFoundException anf) {
										if (file_name != "") {
											try {
												try {
													wallpaperPending = true;
													 // Set the wallpaper using an input stream
													InputStream is = getResources().getAssets().open(file_name);
						
													WallpaperManager.getInstance(Gallery35222.this).setStream(is);
													is.close();
												} catch (IOException e) {
													wallpaperPending = false;
													Toast.makeText(Gallery35222.this, R.string.failed_to_set_wallpaper,
															Toast.LENGTH_LONG).show();
												}
											}
											catch(NullPointerException npe) {
											}
										}
									}
								}
							}
						}
				  }
				  break;
			  // Group 2 is never added by onCreateContextMenu, so it has no action.
			  case 2:
				  break;
			  case 3: // Share dialog
				  if (this.shareEnabled) {
					  final Intent shareIntent = new Intent(Intent.ACTION_SEND);
					  shareIntent.setType("image/jpeg");
					  
					  String file_name = getPhotoPath(item.getItemId());
						
					  if (file_name != "") {
						  // The share URI is the content provider authority followed by the asset
						  // path, so receiving apps read the image through that provider instead
						  // of from a file.
						  Uri imageUri = Uri.parse("content://com.mivorio.dev286349.app339694.provider.FileAssetProvider/" + file_name);
						  
						  shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						  Intent destIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
						  retval = true;
						  startActivity(destIntent);
					  }
				  }
			      break;
			  default:
			      // Unknown groups are left to the superclass, and its result is returned
			      // directly.
			      return super.onContextItemSelected(item);
			}
		}
		else {
			retval = super.onContextItemSelected(item);
		}
		
		return retval;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        if (inflater != null) {
        	inflater.inflate(R.menu.default_options_menu, menu);
        }
		return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	// MenuHelper gets the first chance to handle the item; the superclass only sees items it
    	// does not consume.
    	return (MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		  // Dialog id 0 is the about dialog; any other id is handled by the superclass.
		  case 0:
			  dialog = DialogHelper.createAboutDialog(this);
			  break;
		  default:
			  dialog = super.onCreateDialog(id);
			  break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The toast appears only when this activity asked for the change, and the flag is
			// cleared so later wallpaper changes made elsewhere stay silent.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
			    wallpaperPending = false;
			}
		}
	}

	/**
	 * Maps a context-menu position to an asset path using the photo_files array; indexId must lie
	 * inside that array, and an empty entry yields "".
	 */
	private String getPhotoPath(final int indexId) {
		String[] photos_files_array = getResources().getStringArray(R.array.Gallery35222_photo_files);

		String photo_path = "";
		String media_dir = "Gallery35222/gallery_339694_286349_35222/";

		if (photos_files_array[indexId] != "") {
			photo_path = media_dir + photos_files_array[indexId];
		}

		return photo_path;
	}

	/**
	 * Returns a file URI for a fresh copy of the asset, or null when no path could be built; the
	 * wallpaper flag decides whether the copy is named "wallpaper" or after the source file.
	 */
	private Uri prepareWallpaperFile(int indexId, boolean wallpaper) {
		 // Get the image asset file and create a file then call the scanner for this file to
		 // ensure the file is in the media store
		Uri result = null;
		
		String photo_path = getPhotoPath(indexId);
		File dstFolder = null;

		// Copy the image from the assets into the device's Pictures folder
		if (photo_path != "") {
			Uri photoUri = Uri.parse(photo_path);

			if (photoUri != null) {
				String fileName = photoUri.getLastPathSegment();
				String wallpaperNamePrefix;
				String wallpaperNameSuffix;
				// The extension is taken from the last dot, so "photo.jpg" gives ".jpg".
				String extension = fileName.substring(fileName.lastIndexOf("."));

				if (wallpaper) {
					if (fileName != null && ! "".equals(fileName)) {
						extension = fileName.substring(fileName.lastIndexOf("."));
						wallpaperNamePrefix = "wallpaper";
					}
					else {
						extension = ".jpg";
						wallpaperNamePrefix = "wallpaper";
					}
				}
				else {
					if (fileName != null && ! "".equals(fileName)) {
						wallpaperNamePrefix = fileName;
					}
					else {
						wallpaperNamePrefix = "image";
						extension = ".jpg";
					}
				}

				// Target folder under the public Pictures directory
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					// API 8 and later use the platform's public Pictures directory; older builds
					// build the same location by hand under external storage.
					dstFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "American Pride Wallpaper");
				} else {
					dstFolder = new File(Environment.getExternalStorageDirectory() +
							File.separator + "Pictures" + File.separator + "American Pride Wallpaper");
				}

				if(!dstFolder.exists()) {
					dstFolder.mkdirs();
				}

				String wallpaperFilePath = dstFolder.getAbsolutePath();
				String wallpaperFileUriStr = null;

				if (wallpaperFilePath != null) {
					// Picks a name that does not collide with earlier copies, so an existing file
					// is never overwritten.
					wallpaperFileUriStr = buildUniqueFileUri(wallpaperFilePath, wallpaperNamePrefix, extension);
				}

				File wallpaperFile = null;

				if (wallpaperFileUriStr != null) {
					result = Uri.parse(wallpaperFileUriStr);

					if (result != null) {
						wallpaperFile = new File(result.getPath());
					}
				}

				if (wallpaperFile != null) {
					try {
						// Copy the file
						AssetFileDescriptor afd = getResources().getAssets().openFd(photo_path);
						copyAssetToFile(afd, wallpaperFile);

						// Scan the file into the media store
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
						// Asks the media scanner to index the new file so it shows up in the
						// MediaStore.
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						// The caller offers the copy only if it exists, so a partial one is removed.
						wallpaperFile.delete();
					}
				}
			}
		}

		return result;
	}
	
	private static String buildUniqueFileUri(final String openFolderPath, final String baseFileName, final String extension) {

		String mustBeUniqueName = baseFileName + extension;
		File candidateFile = new File(openFolderPath, mustBeUniqueName);
		int counter = 0;

		while(candidateFile.exists()) {
			counter++;
			mustBeUniqueName = baseFileName + counter + extension;
			candidateFile = new File(openFolderPath, mustBeUniqueName);
		}
		return "file://" + openFolderPath + File.separator + mustBeUniqueName;
	}

	private static void copyAssetToFile(final AssetFileDescriptor afd, final File dest) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			// Copies in 8 KB chunks until read returns -1 at the end of the asset.
			byte[] buf = new byte[8192];
			int len;
			
			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dest));
			
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {			
			// Both streams are closed in the finally block, and close errors are logged and
			// rethrown just like copy errors.
			try {
				if (in != null) {
					in.close();
				}
				
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Created in onCreate and given to the grid, which draws every cell through it.
	 */
	PhotoGridAdapter photoAdapter;
	int themeIndex = -1;
	private int savedIndex = -1;
	/**
	 * Worked out once when the activity object is built; it controls both the context menu entry
	 * and the wallpaper handling.
	 */
	private boolean m_WpEnabled= ! (PlatformUtils.isWallpaperUnsupported());
	private boolean shareEnabled = true;
	/**
	 * Written by the wallpaper menu action and read and cleared by WallpaperChangeReceiver.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Both values are set in onCreate before the adapter exists and are read by getView to size
	 * every thumbnail.
	 */
	private int mGalleryItemSize = 0;
    private int mNumGridColumns = 0;
	
	/**
	 * Stored as the cell view's tag so recycled cells reuse their ImageView without another
	 * findViewById.
	 */
	static final class GridItemHolder {
		ImageView thumbnail = null;
	}

    /**
     * Supplies one cell per entry of the photo_index_files array; getItem returns no object and
     * each item id equals its position.
     */
    public final class PhotoGridAdapter extends BaseAdapter {
        private Context context;
        private final LayoutInflater inflater;
        private ThumbnailCache thumbnailCache = null;
		int photoIndexArrayId = R.array.Gallery35222_photo_index_files;
		Resources resources = getResources();
		String[] photoIndexFiles = resources.getStringArray(photoIndexArrayId);

        public PhotoGridAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(context);
            thumbnailCache = ThumbnailCache.getInstance(context);
        }

        @Override
        public final int getCount() {
            return photoIndexFiles.length;
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (position < 0) {
                return view;
            }
            if (convertView == null) {
                if (inflater != null) {
                    view = inflater.inflate(R.layout.index_grid_entry, parent, false);
                    if (view != null) {
                        final GridItemHolder holder = new GridItemHolder();
                        holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        // Every new cell gets the square size computed in onCreate, so all cells
                        // in the grid stay the same size.
                        holder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(mGalleryItemSize, mGalleryItemSize));
                        view.setTag(holder);
                    }
                }
            } else {
                view = convertView;
            }

            if (view != null) {
                final GridItemHolder holder = (GridItemHolder) view.getTag();
                if (holder != null) {
                	if (holder.thumbnail != null) {
                        String media_path = "Gallery35222/gallery_339694_286349_35222/";
                        // Thumbnails use the photo_index_files names inside the same asset folder
                        // as the full-size photos.
                        String thumbnail_path = media_path + photoIndexFiles[position];
                        ThumbnailLoadTask task = new ThumbnailLoadTask(holder.thumbnail, thumbnail_path);
                        // The path is stored as the view's tag before the cache lookup and cleared
                        // when the cache returns a drawable at once; otherwise the tag stays and
                        // the load task, holding this view and path, is handed to the cache.
                        holder.thumbnail.setTag(thumbnail_path);
                        final BitmapDrawable thumbnail = thumbnailCache.getThumbnail(thumbnail_path, task);
                        if (thumbnail != null) {
                            holder.thumbnail.setImageDrawable(thumbnail);
                            holder.thumbnail.setTag(null);
                        }
                	}
                }
            }
            return view;
        }
    }
}
