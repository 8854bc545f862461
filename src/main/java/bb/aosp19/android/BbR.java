package bb.aosp19.android;

import android.R;

// indices and arrays of the framework styleables
public final class BbR {
  
  
  private BbR() { // prevents instantiation
  }
  
  public static final class styleable {
    // attribute indices within the ContactsDataKind styleable
    public static final int ContactsDataKind_mimeType = 1;
    public static final int ContactsDataKind_summaryColumn = 2;
    public static final int ContactsDataKind_detailColumn = 3;
    public static final int ContactsDataKind_allContactsName = 5;
    public static final int[] ContactsDataKind = R.styleable.ContactsDataKind;
    
    
    // attribute index within the Theme styleable
    public static final int Theme_textColorSecondary = 8;
    /**
     * Each index above must match that attribute's position in this array for the targeted
     * framework. A wrong index selects a different attribute.
     */
    public static final int[] Theme = R.styleable.Theme;

    
    private styleable() { // prevents instantiation
    } // styleable()
    
  } // end static class styleable
  
  
}
