/*
 * Sends the photo held in the activity's temporary image file to the server. run base64-encodes
 * the file and posts it under the function savePhotoAfterSet, together with the current recipe's
 * objectID and the given storageId. No callback is passed, so nothing here handles the reply.
 */
package nl.brivilio.receptenmaker;

import java.util.HashMap;

/**
 * Background task to save photo information
 */
class PhotoSaveTask implements Runnable {
    final ItemDetailActivity activity;
    final String storageId;

    PhotoSaveTask(ItemDetailActivity activity, String storageId) {
        this.activity = activity;
        this.storageId = storageId;
    }

    @Override
    public void run() {
        // get the photo data
        String imgData = RecipeHelper.encodeFileToBase64(RecipeHelper.getTempImageFile(activity, false));

        // send it to the server
        HashMap arguments = new HashMap();
        arguments.put("function", "savePhotoAfterSet");
        arguments.put("imgData", imgData);
        // Requires getRecipe to return a recipe for this activity, because get is called on its
        // result.
        arguments.put("objectID", ItemDetailActivity.getRecipe(activity).get("objectID"));
        arguments.put("storageID", storageId);

        RecipeHelper.postWithDefaults(activity, null, arguments, 30000);
    }
}
