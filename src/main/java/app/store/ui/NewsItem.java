package app.store.ui;

/**
 * お知らせ一覧用クラスです。
 */
public class NewsItem {
    /** お知らせ一覧：IDサーバーで振られたID */
    public int newsId;
    /** お知らせ：お知らせタイトル */
    public String title;
    /** お知らせ：記事本文 */
    public String body;
    /** お知らせ：記事表示リンク */
    public String linkUrl;
}
