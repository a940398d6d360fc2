package unnamed;

public interface FeedsListener {
    void onFeedsFetched();
}
