package to.pelrilor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the sub-directories of the directory in the extra androidfilebrowser.directoryPath, with
 * ".." first to go up; a tap enters one, and Select returns the current directory in the extra
 * androidfilebrowser.directoryPathRet.
 */
public class FileBrowserActivity extends Activity {
	private File dir;
	private TextView path;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choosedir);
		setContentView(R.layout.filebrowser);
		path = (TextView) findViewById(R.id.path);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.dirlist);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is always ".."; every other entry is a name inside the current
				// directory.
				File next = position == 0 ? dir.getParentFile() : new File(dir, adapter.getItem(position));
				// The root has no parent: ".." stays there.
				if (next != null)
					show(next);
			}
		});
		findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns whatever directory is shown, even if it was never entered by a tap.
				setResult(RESULT_OK, new Intent().putExtra("androidfilebrowser.directoryPathRet", dir.getPath()));
				finish();
			}
		});
		// The extra is required: new File throws on a null path.
		show(new File(getIntent().getStringExtra("androidfilebrowser.directoryPath")));
	}

	private void show(File d) {
		dir = d;
		path.setText(d.getPath());
		adapter.clear();
		adapter.add(getString(R.string.up));
		File[] files = d.listFiles();
		// null for a directory that cannot be read, e.g. a parent of the storage.
		if (files != null) {
			// The entries all share one parent, so sorting by path sorts them by name.
			Arrays.sort(files);
			for (File f : files)
				if (f.isDirectory())
					adapter.add(f.getName());
		}
	}
}
