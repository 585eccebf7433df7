/*
 * Lets the user pick a SIP provider template or a blank new account. onCreate starts a QueryTask
 * that downloads an account list on a background thread, parses it into ProviderItems and hands
 * the result to ProviderAdapter. The adapter loads each icon lazily through the ProviderList's
 * thread pool and swaps the URL for the decoded Bitmap. The running task, or else the loaded list,
 * passes to the next instance across configuration changes through
 * onRetainNonConfigurationInstance. A click passes the row position to the form activity, with
 * position 0 being the header row for a blank account, then finishes.
 */
package cz.dorvezo.softphone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.config.Data;
import cz.dorvezo.forms.gui.FormActivityBase;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneListActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProviderListActivity extends SoftphoneListActivity {

	public static final String CREATE_PROVIDERS_ACTIVITY = "CreateProvidersActivity";
	
    /**
     * icon holds null, a URL still to be loaded, or the loaded Bitmap; bindView throws on any
     * other type.
     */
    private static final class ProviderItem {
    	public String title;
    	public Object icon;
    }
    
    private static final class ProviderList extends ArrayList<ProviderItem> {
    	private static final long serialVersionUID = 5512728157918228351L;
    	
    	/**
    	 * Filled with the bitmap on a pool thread, then run on the Handler's thread to update the
    	 * row.
    	 */
    	public abstract static class OnIconLoadedListener implements Runnable {
    		public Bitmap bitmap;
    	}
    	
    	private ThreadPoolExecutor mThreadPoolExecutor;
    	
    	/**
    	 * Created in initIconLoader on the calling thread, so icon callbacks run on the thread
    	 * that called setData, which here is the UI thread.
    	 */
    	private Handler mHandler;
    	
    	private float mDensity;
    	    	
    	/**
    	 * Must run before loadIcon; setData calls it each time a list is attached.
    	 */
    	public void initIconLoader(float density) {
        	// Runs 2 core threads and grows to 4 only once 16 loads are queued. With 4 running and
        	// 16 queued, the next request drops the oldest queued one, and that row keeps its
        	// spinner until it is bound again. Threads idle for 5 seconds end, core ones too.
        	LinkedBlockingQueue<Runnable> runnables = new LinkedBlockingQueue<Runnable>(16);
        	
        	ThreadFactory queueThreadFactory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread t = new Thread(runnable);
					// Minimum priority, so icon downloads and decoding compete less with the UI
					// thread.
					t.setPriority(Thread.MIN_PRIORITY);
					return t;
				}
        	};
        	
        	this.mThreadPoolExecutor = new ThreadPoolExecutor(
        			2, 
        			4, 
        			5, 
        			TimeUnit.SECONDS, 
        			runnables, 
        			queueThreadFactory,
        			new ThreadPoolExecutor.DiscardOldestPolicy()
        	);
        	this.mThreadPoolExecutor.allowCoreThreadTimeOut(true);
        	this.mHandler = new Handler();
        	this.mDensity = density;
    	}
    	
    	public void loadIcon(final URL url, final OnIconLoadedListener onIconLoadedListener) {
    		this.mThreadPoolExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						InputStream is = url.openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						if (bitmap != null) {
							int bitmapWidth = bitmap.getWidth();
							int bitmapHeight = bitmap.getHeight();
							// Icons are shrunk, keeping their aspect ratio, to fit a 60x40 dp box;
							// smaller ones are kept as they are. At density 2 the box is 120x80
							// px, so a 300x100 bitmap gets scale min(0.4, 0.8) = 0.4 and becomes
							// 120x40.
							float w = 60 * mDensity;
							float h = 40 * mDensity;

							if (bitmapWidth > w || bitmapHeight > h) {
								Matrix matrix = new Matrix();
								float scaleFactor = Math.min(w / bitmapWidth, h / bitmapHeight);
								matrix.postScale(scaleFactor, scaleFactor);
								onIconLoadedListener.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
							}
							else {
								onIconLoadedListener.bitmap = bitmap;
							}
							// Posted only when decoding succeeded; a null decode or an IOException
							// leaves the row showing its spinner.
							mHandler.post(onIconLoadedListener);
						}
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
    		});
    	}
    }
    
    private static final class ProviderAdapter extends BaseAdapter {
    	private static final class ViewHolder {
    		public ProgressBar loading;
    		public ImageView icon;
    		public TextView title;
    	}
    	
    	/**
    	 * Caches the row's child views in its tag on first use, so recycled rows skip
    	 * findViewById.
    	 */
    	private static ViewHolder getViewHolder(View v) {
    		ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
            	holder = new ViewHolder();
            	holder.loading = (ProgressBar) v.findViewById(R.id.loading);
            	holder.icon = (ImageView) v.findViewById(R.id.icon);
            	holder.title = (TextView) v.findViewById(R.id.title);
                v.setTag(holder);
            }
    		return holder;
    	}
    	
		private final LayoutInflater mLayoutInflater;
    	private final WindowManager mWindowManager;
    	
    	private int mLayout;
    	private ProviderList mList;
    	
    	public ProviderAdapter(Context context, int layout) {
    		this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    		this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		this.mLayout = layout;
    	}
    	
    	public ProviderList getData() {
    		return this.mList;
    	}
    	
		/**
		 * Reads the display density here so icon sizing matches the screen, then starts the list's
		 * icon loader before the list is shown.
		 */
		public void setData(ProviderList list) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			this.mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
			
			this.mList = list;
			this.mList.initIconLoader(outMetrics.density);
			notifyDataSetChanged();
		}
    	
		@Override
		public int getCount() {
			// Zero until a list is set, so the ListView shows only the header and the footer while
			// loading.
			return this.mList != null ? this.mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ProviderItem item = this.mList.get(position);
            View view;
            
            // Reuses recycled rows; bindView resets all row state, including visibility of the
            // icon and the spinner.
            if (convertView == null)
            	view = newView(parent, item);
            else
            	view = convertView;
            
            bindView(view, item);
            return view;
		}
		
		private View newView(ViewGroup parent, ProviderItem item) {
			return this.mLayoutInflater.inflate(this.mLayout, parent, false);
		}
		
		private void bindView(View view, final ProviderItem item) {
			ViewHolder holder = getViewHolder(view);
			// Tagging the icon view with its item lets a late icon callback tell whether this
			// recycled row still shows that item.
			holder.icon.setTag(item);
			
			if (item.icon == null) {
				holder.icon.setVisibility(View.GONE);
				holder.loading.setVisibility(View.GONE);
			}
			else if (item.icon instanceof Bitmap) {
				holder.icon.setImageBitmap((Bitmap) item.icon);
				holder.icon.setVisibility(View.VISIBLE);
				holder.loading.setVisibility(View.GONE);
			}
			else if (item.icon instanceof URL) {
				// A URL icon starts a load, and the row shows a spinner until the callback posts
				// the bitmap. Binding the same item again before the load ends starts another
				// load, since item.icon stays a URL until then.
				holder.icon.setVisibility(View.GONE);
				holder.loading.setVisibility(View.VISIBLE);
				
				this.mList.loadIcon((URL) item.icon, new ProviderList.OnIconLoadedListener() {
					@Override
					public void run() {
						// Storing the Bitmap makes later binds of this item use it directly, even
						// if this row now shows another item.
						item.icon = this.bitmap;
						// only update the view if it still shows this item
						if (holder.icon.getTag() == item) {
							holder.icon.setImageBitmap(this.bitmap);
							holder.icon.setVisibility(View.VISIBLE);
							holder.loading.setVisibility(View.GONE);
						}
					}
				});
			}
			else {
				throw new ClassCastException("Invalid icon type");
			}
			
			holder.title.setText(item.title);
		}
    }
    
    /**
     * Static, and it reaches the activity only through attach and detach. After onDestroy detaches
     * it, the task no longer refers to that instance, and a new instance can reattach it.
     */
    private static final class QueryTask extends AsyncTask<URL, Void, ProviderList> {
    	private ProviderListActivity mActivity;
    	
    	public QueryTask(ProviderListActivity activity) {
    		attach(activity);
    	}
    	
		public void attach(ProviderListActivity activity) {
			this.mActivity = activity;
		}
    	
		public void detach() {
			this.mActivity = null;
		}
		
		@Override
		protected ProviderList doInBackground(URL... src) {
			// Expects exactly one source URL; any other count yields null, which onPostExecute
			// reports as an error.
			if (src.length != 1) {
				return null;
			}
			
			ProviderList list = new ProviderList();
			// The parsed tree is stored in Data.preconfiguredProvidersTree and replaced on each
			// query; the list built here keeps only titles and icons.
			Data.preconfiguredProvidersTree = new Tree();
			try (BufferedReader input = new BufferedReader(new InputStreamReader(src[0].openStream()))) {
				
				StringBuffer data = new StringBuffer();				
				String read;
				// Lines are joined without separators before parsing.
				while ((read = input.readLine()) != null) {
					data.append(read);
				}
				input.close();
				
				Data.preconfiguredProvidersTree.load(data.toString());
				for (Tree account : Data.preconfiguredProvidersTree.getChildren()) {
					// Only top-level account nodes become rows; all other children are skipped.
					if (account.getName().equals("account")) {
						ProviderItem item = new ProviderItem();
						for (Tree field : account.getChildren()) {
							String id = field.getName();
							// A malformed icon URL is ignored and leaves icon null, so that row
							// shows no icon.
							if (id.equals("icon")) {
								try {
									URL url = new URL(field.getData());
									item.icon = url;
								}
								catch (MalformedURLException e) {}
							}
							else if (id.equals("title")) {
								// An item is added when its title field is found, so accounts
								// without a title get no row. Adding before the title is set is
								// harmless because the list is only returned after the loop.
								list.add(item);
								item.title = field.getData();
							}
							
							// Stops reading fields once both are found; the account's later fields
							// are not examined.
							if (item.icon != null && item.title != null) {
								break;
							}
						}
						
						// Cancellation is checked once per account. A cancelled AsyncTask gets
						// onCancelled rather than onPostExecute, so the partial list is not shown.
						if (isCancelled()) {
							break;
						}
					}
				}
			}
			catch (IOException e) {
				// A download or read failure gives null, which onPostExecute turns into an error
				// dialog.
				return null;
			}
			
			return list;
		}
		
		@Override
		protected void onPostExecute(ProviderList result) {
			// Skipped when the task is detached or the activity is finishing.
			if (this.mActivity != null && !this.mActivity.isFinishing()) {
				// The footer is removed first, so the loading row disappears whether the query
				// succeeded or failed.
				this.mActivity.mListView.removeFooterView(this.mActivity.mLoading);
				if (result != null) {
					this.mActivity.mAdapter.setData(result);
				} else {
					Dialog errorDialog = new Dialog(this.mActivity);
					errorDialog.setTitle(R.string.can_not_read_providers);
					errorDialog.show();
				}
			}
		}
    }
    
    private QueryTask mQueryTask;
    private ProviderAdapter mAdapter;
    
    private ListView mListView;
    private View mLoading;
    
    /**
     * Hands a still-running task to the next instance; otherwise it hands the loaded list, which
     * is null if none was set, and that makes the next onCreate query again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	return (this.mQueryTask != null && this.mQueryTask.getStatus() != AsyncTask.Status.FINISHED)
    		? this.mQueryTask
    		: this.mAdapter.getData();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        setContentView(R.layout.provider_list);
        this.mListView = getListView();

        // Header row for a blank account. As the first row it gets position 0 in onListItemClick,
        // so the provider at list index n arrives as position n+1.
        View header = inflater.inflate(R.layout.provider_item, this.mListView, false);
        header.findViewById(R.id.loading).setVisibility(View.GONE);
        ((ImageView) header.findViewById(R.id.icon)).setImageResource(R.drawable.generic);
        ((TextView) header.findViewById(R.id.title)).setText(R.string.new_sip_account);
        // Header and footer are added before setListAdapter, which older ListView versions
        // require.
        this.mListView.addHeaderView(header, null, true);

        this.mAdapter = new ProviderAdapter(this, R.layout.provider_item);
        
        // Chooses between a fresh query, reattaching a running task, or reusing a loaded list.
        Object retained = getLastNonConfigurationInstance();
        if (retained == null) {
	        try {
				this.mQueryTask = new QueryTask(this);
    	        this.mQueryTask.execute(new URL("https://providers.example/api/accounts"));
			} catch (MalformedURLException e) {
				// If the URL cannot be built, falls back to the blank account form and stops
				// setting up this screen.
				startNewAccountActivity(0);
				e.printStackTrace();
				return;
			}
        }
        else if (retained instanceof QueryTask) {
        	this.mQueryTask = (QueryTask) retained;
        	this.mQueryTask.attach(this);
        }
        else if (retained instanceof ProviderList) {
        	this.mAdapter.setData((ProviderList) retained);
        }
        else {
        	throw new ClassCastException("Invalid retained type");
        }
        
        // The loading footer is added only while a task may still deliver; it is added as not
        // selectable.
        if (this.mQueryTask != null) {
	        this.mLoading = inflater.inflate(R.layout.provider_item, this.mListView, false);
	        this.mLoading.findViewById(R.id.icon).setVisibility(View.GONE);
	        ((TextView) this.mLoading.findViewById(R.id.title)).setText(R.string.loading_account_types);
	        this.mListView.addFooterView(this.mLoading, null, false);
        }
        
        setListAdapter(this.mAdapter);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Detaches on every destroy but cancels only when finishing, so a configuration change
    	// leaves the task running for the next instance.
    	if (this.mQueryTask != null) {
    		this.mQueryTask.detach();
    		if (isFinishing()) {
    			this.mQueryTask.cancel(false);
    		}
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	startNewAccountActivity(position);
    }
    
    private void startNewAccountActivity(int index) {
    	Intent i = new Intent(this, Settings.formActivity);
    	// Position 0 opens the bundled new-account plist. Any other position opens the remote
    	// account list with that position as the provider index and marks the form new-only.
    	if (index == 0) {
    		i.putExtra("INTENT_EXTRA_PATH", "newaccount.plist");
    		i.putExtra("INTENT_EXTRA_PLIST_FILE", true);
    	} else {
	    	i.putExtra("INTENT_EXTRA_PATH", "https://providers.example/api/accounts");
	    	i.putExtra("INTENT_EXTRA_PROVIDER_INDEX", index);
	    	i.putExtra("INTENT_EXTRA_PLIST_FILE", false);
	    	i.putExtra("INTENT_EXTRA_NEW_ONLY", true);
    	}
    	// Clears form state before launching, then finishes, so Back does not return to this list.
    	FormActivityBase.requestClear();
    	startActivity(i);
    	finish();
    }
}
