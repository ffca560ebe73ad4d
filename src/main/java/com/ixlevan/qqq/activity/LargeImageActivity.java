/*
 * Full-screen pager over one or more images fetched from the server's loadpic endpoint by picture
 * id. onCreate reads a comma-separated id list and a starting id from the intent. It turns them
 * into the ids list plus an equally long imageViews list of null placeholders, then attaches
 * LargePicItemAdapter and jumps to the starting id. The adapter creates each ImageView lazily on
 * first display, starts an ImageLoader request for it and keeps it in imageViews, so later visits
 * reuse it. PicChangeListener keeps the "n/total" header in step with the page.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LargeImageActivity extends QQQActivity {
	
	ViewPager vp;
	RelativeLayout prev;
	RelativeLayout page;
	/**
	 * Runs parallel to ids: entry i holds the view for page i, or null until that page is first
	 * instantiated.
	 */
	List<ImageView> imageViews = new ArrayList<ImageView>();
	TextView title;
	LargePicItemAdapter adapter;
	String pids ="";
	String currentPicId = "";
	List<String> ids = new ArrayList<String>();
	int totalPic = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_large_pic);
		
		Intent it = getIntent();
		pids = it.getStringExtra("pids");
		currentPicId = it.getStringExtra("currentPicId");
		
		
		initView();
		layoutInflater = LayoutInflater.from(this);
		currentActivity =  LargeImageActivity.class;
		
     	Log.i("largeImage"," pids="+pids);
    	Log.i("largeImage"," currentPicId="+currentPicId);
		
    	// Without a list, the pager shows only the current picture; the null placeholder keeps
    	// imageViews the same length as ids.
    	if(StringUtil.isNullOrEmpty(pids) ){
    		ids.add(currentPicId);
    		totalPic = 1;
			imageViews.add(null);
    	}else{
    		// Example: pids "a, b,a,,c" splits into "a", " b", "a", "" and "c"; the empty part is
    		// skipped, " b" is trimmed to "b", and the second "a" is dropped as a duplicate,
    		// giving ids [a, b, c] and totalPic 3.
    		String[] parts= pids.split(",");
    		if(parts != null && parts.length > 0){
    			for(int i =0;i < parts.length;i++){
    				if(StringUtil.isNotEmpty(parts[i]) && !ids.contains(parts[i].trim())){
        				ids.add(parts[i].trim());
        				imageViews.add(null);
        			}	
    			}
    		}
    		// totalPic is the count after de-duplication, not the raw number of parts.
    		totalPic = ids.size();
    	}
    	
    	
    	adapter = new LargePicItemAdapter();
		vp.setAdapter(adapter);//数据适配器
		vp.setOnPageChangeListener(new PicChangeListener());//页面切换监听器 
		adapter.notifyDataSetChanged();
		
		// The header shows the page as it stands before the jump below, e.g. "1/3"; moving to
		// another page fires onPageSelected, which rewrites it.
		title.setText(  (vp.getCurrentItem()+1 )+"" + "/" + totalPic);
		for(int i =0;i < ids.size();i++){
			// Matching ignores case and the loop does not stop, so if several ids match, the last
			// one becomes the current page; if none match, the pager stays on the first page.
			if(ids.get(i).equalsIgnoreCase(currentPicId)){
				vp.setCurrentItem(i);
			}
		}
		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        releaseListImageMemory(imageViews);
        
    }
    

	private void initView() {

		this.page  = (RelativeLayout)findViewById(R.id.li_page);
		this.prev  = (RelativeLayout)findViewById(R.id.h_back);
		this.title  = (TextView)findViewById(R.id.h_txt);
		this.vp  = (ViewPager)findViewById(R.id.li_pics);
		
		this.prev.setOnClickListener(click);
		
	}
	
	
	private class PicChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {
        	
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
        	// position is zero-based, so the third of five pages reads "3/5".
        	title.setText(  (position+1 )+"" + "/" + totalPic);
        }


    }
    
    
	class LargePicItemAdapter extends PagerAdapter {

		@Override  
		public int getCount() {  
			return totalPic;
		}  

		@Override  
		public boolean isViewFromObject(View view, Object object) {  
			// instantiateItem returns the ImageView itself as the page key, so an identity
			// comparison is enough.
			return (view == object);  
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
		
			
			ImageView imageView;
			
			imageView = imageViews.get(position);
			String picId = ids.get(position);
			
			// The load request goes out only the first time a page is shown, because a destroyed
			// page keeps its view in imageViews.
			if(imageView == null){
				imageView = new ImageView(getApplicationContext());
				
				String url = AppContext.URL_Host + "loadpic?picId="+picId;
				 
				 ImageLoader.getInstance().displayImage(url, imageView,QQQApplication.getInstance().options);
				 imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		         
				 // cache the view at its page position for reuse
				 imageViews.set(position, imageView);
			}
			

			((ViewPager) container).addView(imageView);
			
			return imageView;
		}

		/**
		 * Removing the view from the pager leaves its imageViews entry in place, so the view and
		 * its loaded image survive for the next visit until onDestroy.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);   
		}
		
		public void startUpdate(View container) {  
		}  
		
		public void finishUpdate(View container) {  
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to restore.
			return null;
		}

	}

	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_back: 
				LargeImageActivity.this.finish();	
				break;
			default:
				break;
			}
		}
	};
    
}
