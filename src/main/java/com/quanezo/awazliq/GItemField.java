/*
 * Holds one list entry for the app's screens, whether a shelf, book, category, audio track or
 * slider image, with viewType saying which. Each constructor fills only the fields its kind uses
 * and leaves the rest at their declared defaults of 0, empty string or 0L. Setters assign fields
 * without notifying observers, and only title, image and viewType have @Bindable getters.
 */
package com.quanezo.awazliq;

import android.databinding.BaseObservable;
import android.databinding.Bindable;

public class GItemField extends BaseObservable
{
	public String title = "";
	public String image = "";
	public Integer viewType = 0;
    public String path = "";
    /**
     * Row id from the source table; shelves store it in their id column.
     */
    public Integer ret = 0;
    public Integer cat = 0;
    public Integer favorite = 0;
    public Integer book_id = 0;
    public Integer last_pos = 0;
    public Integer downloaded = 0;
    /**
     * Slider flag, stored as the integer read from the isURL column.
     */
    public Integer isURL = 0;
    public String url = "";
    /**
     * Track length as read from the length column.
     */
    public long duration = 0L;
    /**
     * Visited time string from history; empty for items not built from history.
     */
    public String ltime = "";

	public GItemField()
	{
		ret 		= 0;
		title 		= "";
		image 		= "";
		viewType 	= 0;
        path = "";
	}
	
	@Override
	public String toString()
	{
		// String conversion shows only the title.
		return title;
	}
	
	/**
	 * Used for shelves and categories.
	 */
	public GItemField(Integer _ret, String _title, String _image, Integer _viewType)
	{
        SetRet(_ret);
        SetTitle(_title);
        SetImage(_image);
        SetViewType(_viewType);
	}
    /**
     * Used for books; cat and favorite come from the cat_id and favorite columns.
     */
    public GItemField(Integer _ret, String _title, String _image, Integer _cat, Integer _favorite, Integer _viewType)
    {
        SetRet(_ret);
        SetTitle(_title);
        SetImage(_image);
        SetViewType(_viewType);
        SetCat(_cat);
        SetFavorite(_favorite);
    }
    /**
     * Used for audio tracks and history entries; cat, favorite, isURL and url keep their defaults.
     */
    public GItemField(Integer _ret, String _title, String _image, Integer _book_id, String _path, String _ltime, Integer _last_pos, long _duration, Integer _downloaded, Integer _viewType)
    {
        SetRet(_ret);
        SetTitle(_title);
        SetImage(_image);
        SetViewType(_viewType);
        SetBook_ID(_book_id);
        SetPath(_path);
        Set_LTime(_ltime);
        Set_Last_Pos(_last_pos);
        Set_Downloaded(_downloaded);
        Set_Duration(_duration);
    }
    /**
     * Used for slider images; ret and title keep their defaults.
     */
    public GItemField(String _image, Integer _isURL, String _URL, Integer _viewType)
    {
        SetImage(_image);
        SetIsURL(_isURL);
        SetURL(_URL);
        SetViewType(_viewType);
    }

    public Integer GetRet()
    {
        return this.ret;
    }
	@Bindable
	public String getTitle()
	{
		return title;
	}

    @Bindable
	public String getImage()
	{
		return image;
	}
	
	@Bindable
	public Integer getViewType() 
	{
		return viewType;
	}

    public String getPath(){
        return path;
    }

    public Integer getCat(){return cat;}
    public Integer getFavorite(){return favorite;}
    public Integer getBook_id(){return book_id;}
    public Integer getLast_pos(){return last_pos;}
    public Integer getDownloaded(){return downloaded;}
    public long getDuration(){return duration;}
    public Integer getIsURL(){return isURL;}
    public String getURL(){return url;}
    public String getLTime(){return ltime;}

	public void SetTitle(String title)
	{
		this.title = title;
	}

    public void SetRet(Integer ret)
    {
        this.ret = ret;
    }

	public void SetImage(String image)
	{
		this.image = image;
	}

	public void SetViewType(Integer viewType)
	{
		this.viewType = viewType;
	}

    public void SetPath(String path){
        this.path = path;
    }
    public void SetCat(Integer cat) {this.cat = cat;}
    public void SetFavorite(Integer favorite) {this.favorite = favorite;}
    public void SetBook_ID(Integer book_id) {this.book_id = book_id;}
    public void Set_Last_Pos(Integer last_pos){ this.last_pos = last_pos;}
    public void Set_LTime(String ltime){ this.ltime = ltime;}
    public void Set_Downloaded(Integer downloaded){ this.downloaded = downloaded;}
    public void Set_Duration(long duration){ this.duration = duration;}
    public void SetIsURL(Integer isURL) { this.isURL = isURL; }
    public void SetURL(String URL) { this.url = URL; }
}
