/*
 * Builds one encrypted data source per call around a new upstream source from the wrapped factory.
 * Each one is registered with the cache service before it is returned.
 */
package me.welnorio.app.musiccache;

import androidx.media3.datasource.DataSource;

public final class WelnorioEncryptedDataSourceFactory implements DataSource.Factory {

  private final WelnorioAudioCacheService cacheService;
  private final DataSource.Factory upstreamFactory;

  public WelnorioEncryptedDataSourceFactory(
    WelnorioAudioCacheService cacheService,
    DataSource.Factory upstreamFactory
  ) {
    this.cacheService = cacheService;
    this.upstreamFactory = upstreamFactory;
  }

  @Override
  public DataSource createDataSource() {
    WelnorioEncryptedDataSource dataSource =
      new WelnorioEncryptedDataSource(cacheService, upstreamFactory.createDataSource());
    cacheService.registerDataSource(dataSource);
    return dataSource;
  }
}
