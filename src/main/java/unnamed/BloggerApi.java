package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import blog.BlogMidlet;

/**
 * Glue to the Blogger and MetaWeblog APIs.
 */
public final class BloggerApi {
  private XmlRpcClient rpc;

  private Vector params;

  private static BloggerApi instance;

  public static synchronized BloggerApi getInstance() {
    if (instance == null)
      instance = new BloggerApi();

    return instance;
  }

  private BloggerApi() {
  }

  /**
   * Reuses one client; on reuse the URL is changed and the old connection closed, so the next call
   * connects to the new endpoint, which is the account's getXmlRpcUrl.
   */
  private void connect(String url) {
    if (rpc == null)
      rpc = new XmlRpcClient(url);
    else {
      rpc.setUrl(url);
      rpc.closeConnection();
    }
  }

  /**
   * Arguments go in blogger.getUsersBlogs order: app key, then the account's user name and
   * password. A response that is not a Vector throws ClassCastException.
   */
  public final Vector getUsersBlogs(PostRecord a, Screen r) throws IOException, XmlRpcException {
    params = new Vector(3);
    connect(a.getXmlRpcUrl());

    params.addElement("YOUR_BLOGGER_APP_KEY");
    params.addElement(a.getUserName());
    params.addElement(a.getPassword());

    rpc.setListener(r);
    Vector res = (Vector) rpc.call("blogger.getUsersBlogs", params);
    params = null;
    return res;
  }

  /**
   * Accounts that are neither MetaWeblog nor Movable Type post through blogger.newPost. All others
   * post a struct through metaWeblog.newPost, uploading attached media first.
   */
  public final void newPost(AttachmentRecord p, Screen r) throws IOException, XmlRpcException {
    String newCaption = null;
    Date date = new Date(p.getTimestamp());
    connect(BlogMidlet.account.getXmlRpcUrl());
    rpc.setListener(r);

    if ((BlogMidlet.account.isMetaWeblog() || BlogMidlet.account.isMovableType()) == false) {
      connect(BlogMidlet.account.getXmlRpcUrl());
      params = new Vector(6);
      params.addElement("YOUR_BLOGGER_APP_KEY");
      params.addElement(BlogMidlet.account.getBlogId());
      params.addElement(BlogMidlet.account.getUserName());
      params.addElement(BlogMidlet.account.getPassword());
      // blogger.newPost has no title field, so the title is folded into the content: title "Hi"
      // and body "Text" give "Hi\n\nText".
      newCaption = p.getTitle() + "\n\n" + p.getBody();
      params.addElement(newCaption);
      params.addElement(new Boolean(p.isVisible()));
      rpc.call("blogger.newPost", params);
      params = null;
      return;
    }

    if (p.getData() != null) {
      // A file URL that is null or under 3 characters counts as not yet uploaded. Once uploaded,
      // the URL is saved to the record so a later retry does not upload again.
      if (p.getFileUrl() == null || p.getFileUrl().length() < 3) {
        String uploadedUri = uploadMedia(p.getData(), p.getMimeType(), "media/" + p.getFileName());
        if (uploadedUri == null)
          throw new XmlRpcException(rpc.getErrorCode(), "Couldn't upload media.");

        p.setFileUrl(uploadedUri);
        RecordStoreHelper.updateRecord(p);
      }

      if (p.getFileUrl() != null) {
        // The uploaded file is shown as an image above the body.
        newCaption = "<br/><img src=\"" + p.getFileUrl() + "\" alt=\"MYBLOG\"><br/><br/>\n" + p.getBody();
      }
    } else {
      connect(BlogMidlet.account.getXmlRpcUrl());
      newCaption = p.getBody();
    }

    // Compose hashtable for this type of post.
    Hashtable htPublish = new Hashtable(5);
    htPublish.put("title", p.getTitle());
    htPublish.put("description", newCaption);
    htPublish.put("dateCreated", date);
    if (BlogMidlet.account.isMovableType()) {
      htPublish.put("mt_allow_comments", new Boolean(p.isAllowComments()));
      htPublish.put("mt_convert_breaks", new Boolean(p.isConvertBreaks()));
    }

    // (blogid, username, password, htPublish, boolean(publish))
    params = new Vector(5);
    params.addElement(BlogMidlet.account.getBlogId());
    params.addElement(BlogMidlet.account.getUserName());
    params.addElement(BlogMidlet.account.getPassword());
    params.addElement(htPublish);
    params.addElement(new Boolean(p.isVisible()));

    rpc.call("metaWeblog.newPost", params);
    params = null;
  }

  /**
   * Only MetaWeblog and Movable Type accounts upload; any other account gets null without a call.
   * The URL comes from the struct's "url" entry, or is the response itself when that is a plain
   * string.
   */
  private String uploadMedia(byte[] bits, String type, String name) throws IOException, XmlRpcException {
    // newMediaObject: (blogid, username, password, {bits, name, type})
    String url = null; // success or failure in creating new photo.

    connect(BlogMidlet.account.getXmlRpcUrl());

    if (BlogMidlet.account.isMovableType() || BlogMidlet.account.isMetaWeblog()) {
      Hashtable ht = new Hashtable(3);
      ht.put("bits", bits);
      ht.put("name", name);
      ht.put("type", type);

      params = new Vector(4);
      params.addElement(BlogMidlet.account.getBlogId());
      params.addElement(BlogMidlet.account.getUserName());
      params.addElement(BlogMidlet.account.getPassword());
      params.addElement(ht);

      Object response = rpc.call("metaWeblog.newMediaObject", params);
      if (!(response instanceof String) && response instanceof Hashtable) {
        url = (String) ((Hashtable) response).get("url");
        if (BlogMidlet.account.isMovableType()) {
          // rewrite the media path
          final String searchString = "/blogmedia/";
          final String replaceString = "/blog/media/";
          int index = url.indexOf(searchString);
          if (index != -1) {
            StringBuffer sb = new StringBuffer();
            sb.append(url.substring(0, index)).append(replaceString).append(url.substring(index + searchString.length()));
            url = sb.toString();
          }
        }
      } else if (response instanceof String) {
        // a plain string response is taken as the url
        url = (String) response;
      }
      params = null;
    }
    return url;
  }

}
