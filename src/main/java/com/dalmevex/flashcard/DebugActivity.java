/*
 * Lists every regular file in the app's private files directory next to its first line, on a debug
 * screen titled Laboratory. onCreate reads each file into a FlashCardFileData entry, passes the
 * finished list to FlashCardFileDataAdapter through setList, and only then binds the adapter to
 * the ListView. The toolbar's close icon returns through onOptionsItemSelected.
 */
package com.dalmevex.flashcard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class DebugActivity extends AppCompatActivity {

    static final String TAG = "DebugActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Laboratory");
        setSupportActionBar(toolbar);
        // The close icon is tinted with the colour the current theme gives to colorToolbarIcon,
        // resolved into typedValue.data, before it becomes the up indicator.
        Drawable drawable = getDrawable(R.drawable.ic_outline_close);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorToolbarIcon, typedValue, true);
        drawable.setTint(typedValue.data);

        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Entries keep the order listFiles returns, and files whose first line is null (empty
        // files) are left out, so the list can be shorter than the directory.
        ArrayList<FlashCardFileData> list = new ArrayList<>();

        // reading file, and getting the first line's data
        File root = this.getFilesDir();
        if(root.isDirectory()){
            // first, get list of files
            File[] files = root.listFiles();

            // One try wraps the whole loop, so an exception on any file ends the scan there, and
            // the entries gathered before it are still shown.
            try{
                for(File f:files){
                    if(!f.isFile())
                        continue;
                    Log.d(TAG, "onCreate: file_name="+f.getName());
                    FileInputStream fis = new FileInputStream(f);
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(isr);
                    // Only the first line is read; closing the BufferedReader also closes the
                    // reader and stream beneath it.
                    String firstLine = br.readLine();
                    br.close();
                    if( firstLine !=null ){
                        list.add(new FlashCardFileData(f.getName(), firstLine));
                    }
                }
            }catch( Exception e){
                e.printStackTrace();
            }
        }

        ListView listView = findViewById(R.id.listview);
        FlashCardFileDataAdapter adapter = new FlashCardFileDataAdapter(this);
        adapter.setList( list );
        listView.setAdapter(adapter);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the tinted close icon set in onCreate, and it acts like the back
        // button.
        if( item.getItemId() == android.R.id.home ){
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Row model holding a file name, that file's first line and the id the adapter reports for the
     * row.
     */
    private class FlashCardFileData{
        public int getId() {
            return id;
        }

        int id = 0;
        String name = null;
        String content = null;
        FlashCardFileData(String fileName, String firstLine){
            name = fileName;
            content = firstLine;
            // The id comes from Random.nextInt, so it can be any int, negative included, and has
            // no link to the file.
            id = (new Random()).nextInt();
        }

    }

    /**
     * getCount and getItem read list directly, so setList must run before the ListView first
     * queries the adapter.
     */
    private class FlashCardFileDataAdapter extends BaseAdapter {

        ArrayList<FlashCardFileData> list;

        Context context = null;
        LayoutInflater layoutInflater = null;
        public FlashCardFileDataAdapter(Context context) {
            this.context = context;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setList(ArrayList<FlashCardFileData> list){
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The int id is widened to long, e.g. -5 stays -5.
            return list.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Each call inflates a fresh row_debug_file; viewGroup supplies layout params, and
            // attachToRoot is false because the ListView adds the row itself.
            View convertView = layoutInflater.inflate(R.layout.row_debug_file, viewGroup, false);

            TextView rowName = convertView.findViewById(R.id.row_debug_filename);
            rowName.setText(list.get(i).name);
            TextView rowContent = convertView.findViewById(R.id.row_debug_filecontent);
            rowContent.setText(String.valueOf(list.get(i).content));


            return convertView;
        }
    }
}
