/*
 * Recycler view adapter that shows each transition shader entry as a name and a preview image
 * whose download URL is resolved from Firebase Storage and loaded with Glide. Resolved URLs are
 * cached by adapter position, so a later bind of that position loads straight from the cache;
 * until then a loading drawable shows while loadGifIcon resolves the URL asynchronously. Each row
 * view carries its position as a tag, which the shared click listener and the async callback both
 * read. items must be set before the adapter is used.
 */
package app.ui;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.effects.TransitionShaders;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.dalrelio.videoeditor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.MaterialViewHolder> {

    FirebaseStorage storage;
    public View.OnClickListener itemClickListener;

    public ArrayList<TransitionShaders.ShaderEntry> items;

    /**
     * Keyed by position rather than by entry, so if items are reordered or replaced the cached
     * URLs stay with their old positions.
     */
    Map<Integer, Uri> uriCache = new HashMap<>();

    public MaterialAdapter() {
        storage = FirebaseStorage.getInstance("gs://media-bucket.example/");
    }

    @Override
    public void onBindViewHolder(MaterialAdapter.MaterialViewHolder holder, int position) {
        TransitionShaders.ShaderEntry entry = items.get(position);
        holder.text.setText(entry.displayName);
        // The tag lets the shared click listener find the row's position and lets loadGifIcon spot
        // a row that has since been rebound.
        holder.itemView.setTag(position);
        if (uriCache.containsKey(position)) {
            // image loaded from cache
            Glide.with(holder.image.getContext())
                    .load(uriCache.get(position))
                    .into(holder.image);
        } else {
            // The loading drawable stays in place until the download URL resolves. The async
            // result loads into the ImageView captured here only while its row still shows this
            // position.
            Glide.with(holder.image.getContext()).load(R.drawable.loading).into(holder.image);
            loadGifIcon(entry.previewGif, position, holder.image);
        }
    }

    @Override
    public MaterialAdapter.MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_image_text, parent, false);
        MaterialAdapter.MaterialViewHolder mvh = new MaterialAdapter.MaterialViewHolder(v);
        // Every row gets the same listener, which can read the clicked position from the view's
        // tag.
        v.setOnClickListener(itemClickListener);
        return mvh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void loadGifIcon(String previewUrl, final int position, final ImageView imageView) {
        // Only success is handled, so if the URL cannot be resolved the loading drawable stays and
        // nothing is cached.
        storage.getReference().child("tgifs/" + previewUrl)
                .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Log.d("TMaterialAdapter>", "onLoadIconGif" + uri.toString());
                // The image view's parent must be the row view that holds the tag; e.g. a row
                // rebound to position 7 before position 3's URL arrives keeps its image, yet the
                // URL is still cached for 3.
                if (Integer.valueOf(position).equals(((View) imageView.getParent()).getTag())) {
                    Glide.with(imageView.getContext())
                            .load(uri)
                            .into(imageView);
                }
                uriCache.put(position, uri);
            }
        });
    }

    public static class MaterialViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView text;

        public MaterialViewHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image_view);
            this.text = itemView.findViewById(R.id.text_view);
        }
    }
}
