/*
 * Supplies data sources to the HLS player. Each call creates a fresh upstream source; media
 * segments only are wrapped, so their bytes pass through a filter that reads the controller's
 * shared audio track state.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;

/**
 * Media segments are read through TsPidFilterDataSource with the controller's track state;
 * playlists and keys go straight through.
 */
public final class HlsDataSource implements HlsDataSourceFactory {
    public final DataSource.Factory factory;
    public final PlayerController controller;

    public HlsDataSource(DataSource.Factory factory, PlayerController controller) {
        this.factory = factory;
        this.controller = controller;
    }

    @Override
    public final DataSource createDataSource(int dataType) {
        DataSource upstream = factory.createDataSource();
        // Each segment gets its own filter, but all of them share the controller's single
        // trackState object.
        return dataType == C.DATA_TYPE_MEDIA ? new TsPidFilterDataSource(upstream, controller.trackState) : upstream;
    }
}
