/*
 * Holds one recipe's summary: id, title, author, like and comment counts, and three image URLs.
 * RecipeFromJSON builds it from a server JSON object and treats author, stats and image as
 * optional. It returns null when the id or title is missing. The Parcelable methods write and read
 * the fields in one fixed order so recipes can pass between Android components.
 */
package melteto.net;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Recipe implements Parcelable {

	private static final long serialVersionUID = 1L;
	public String thumbnailSmall;
	public String thumbnailLarge;
	public String imageLarge;
	public int identifier;
	public int likedCount;
	public int commentedCount;
	public String name;
	public String authorName;

	/**
	 * Returns null if id or title cannot be read. Author, stats and image are read in separate try
	 * blocks, so a failure in one keeps the values already read and the defaults for the rest.
	 */
	public static Recipe RecipeFromJSON(JSONObject jsonObject)
	{
		Recipe parsed = null;
		
		try {
			int id = jsonObject.getInt("id");
			String title = jsonObject.getString("title");
			
			String authorName = null;
			try { authorName = jsonObject.getString("authorUsername"); } catch(JSONException ex) {}
			
			int liked = 0, comments = 0;
			try
			{
				JSONObject objStats = jsonObject.getJSONObject("stats");
				// These two counts are read one after the other. If numThumbs parses but
				// numComments is missing, liked keeps its value and comments stays 0.
				liked = objStats.getInt("numThumbs");
				comments = objStats.getInt("numComments");
			}
			catch(JSONException ex) {}
			
			String thumbnailSmall = null;
			String thumbnailLarge = null;
			String imageLarge = null;
			try
			{
				JSONObject objImage = jsonObject.getJSONObject("image");
				if (objImage != null)
				{
					// If square_128 is read but rectangle_300 is missing, the exception skips the
					// host rewrite, so the small thumbnail is kept unrewritten and the other two
					// stay null.
					thumbnailSmall = objImage.getString("square_128");
					thumbnailLarge = objImage.getString("rectangle_300");
					imageLarge = objImage.getString("large_1024");
					
					// rewrite the server address in image urls to the public host
					thumbnailSmall = thumbnailSmall.replace("203.0.113.34", "www.melteto.net");
					thumbnailLarge = thumbnailLarge.replace("203.0.113.34", "www.melteto.net");
					imageLarge = imageLarge.replace("203.0.113.34", "www.melteto.net");
				}
			}
			catch(JSONException ex) {}
			
			parsed = new Recipe(id, title, thumbnailSmall, thumbnailLarge, imageLarge, liked, comments, authorName);
		} 
		catch (JSONException e) {;}
		
		return parsed;
	}
	
	public Recipe(int id, String name, String thumbnailSmall, String thumbnailLarge, String image,
			int likeCount, int commentCount, String authorName)
	{
		this.identifier = id;
		this.name = name;
		this.thumbnailSmall = thumbnailSmall;
		this.thumbnailLarge = thumbnailLarge;
		this.imageLarge = image;
		
		this.likedCount  = likeCount;
		this.commentedCount = commentCount;
		
		this.authorName = authorName;
	}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    private Recipe(Parcel in) {
    	
    	this.identifier = in.readInt();
		this.name = in.readString();
		this.thumbnailSmall = in.readString();
		this.thumbnailLarge = in.readString();
		this.imageLarge = in.readString();
		this.likedCount  = in.readInt();
		this.commentedCount = in.readInt();
		
		this.authorName = in.readString();
    }

	@Override
	public String toString() {
		return "Recipe: '" + name + ", id:" + identifier;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(identifier);
		dest.writeString(name);
		dest.writeString(thumbnailSmall);
		dest.writeString(thumbnailLarge);
		dest.writeString(imageLarge);
		dest.writeInt(likedCount);
		dest.writeInt(commentedCount);
		dest.writeString(authorName);
	}
	
    public static final Parcelable.Creator<Recipe> CREATOR
            = new Parcelable.Creator<Recipe>() {
        @Override
        public Recipe createFromParcel(Parcel in) {
            return new Recipe(in);
        }

        @Override
        public Recipe[] newArray(int size) {
            return new Recipe[size];
        }
    };
	
}
