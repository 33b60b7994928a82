/*
 * Fetches one or more map tiles. buildUrl flattens each key into x, y, zoom triples for the
 * layer's filter, and parseResponse splits the reply into per-tile bytes. cacheTile puts each tile
 * in the layer's memory cache, queues it on the layer and, when caching is on, writes it to the
 * provider. setLayer must be called before either runs.
 */
package com.tencent.mapapi.map;

import java.io.IOException;
import java.util.ArrayList;

final class TileTask extends NetworkTask<ArrayList<TileTypes.TileKey>, Boolean> {
	private TileLayer layer = null;

	public boolean singleTile = true;

	private byte[] buffer = new byte[1024];

	public TileTask(ArrayList<TileTypes.TileKey> tile, String key) {
		super(tile, key);
	}

	public final void setLayer(TileLayer layer) {
		this.layer = layer;
	}

	@Override
	protected final String buildUrl() {
		int size = task.size();
		if (size <= 0)
			return null;
		// For example, keys (1,2,10) and (3,4,10) give params [1,2,10,3,4,10].
		int[] params = new int[task.size() * 3];
		for (int i = 0; i < size; i++) {
			params[3 * i] = task.get(i).x;
			params[3 * i + 1] = task.get(i).y;
			params[3 * i + 2] = task.get(i).zoom;
		}
		return layer.filter.format(layer.getTileSize(), params);

	}

	private boolean cacheTile(byte[] bytes, TileTypes.TileKey current) {
		if (bytes == null)
			return false;
		if (bytes.length <= 0)
			return false;
		// The cache key is "x-y-zoom", the same text as TileKey.toString.
		// The tile is queued to the layer and saved to the provider only after the memory cache
		// accepts it.
		if (!layer.tileCache.putBitmap(bytes, current.toString()))
			return false;// 更新 TileCache，如果cache失败则退出

		if (layer != null)
			layer.queueTile(current);// 通知 TileLayer

		if (layer.cacheEnabled && layer != null && layer.tileProvider != null)
			layer.tileProvider.writeTile(bytes, current.x, current.y, current.zoom);

		return true;
	}

	@Override
	protected final Boolean parseResponse(byte[] response) throws IOException {
		if (task == null)
			return null;
		byte[] data = response;
		if (data == null)
			return null;
		boolean created = false;
		if (data != null) {
			if (singleTile) {
				created = cacheTile(data, task.get(0));
			} else {
				int bytes = data.length;
				if (bytes < 4)
					return created;
				// 多瓦片数据：4字节瓦片数，每个瓦片4字节长度，随后为各瓦片数据（小端）
				System.arraycopy(data, 0, buffer, 0, 4);
				// (256+b)%256 turns each signed byte into 0..255, and the bytes are read low
				// first; for example 02 00 00 00 is 2.
				int tiles = (256 + buffer[0]) % 256
						| (256 + buffer[1]) % 256 << 8
						| (256 + buffer[2]) % 256 << 16
						| (256 + buffer[3]) % 256 << 24;
				if (tiles != task.size())
					return created;
				// The 1024-byte buffer caps the count at (1024-4)/4 = 255 tiles.
				if (tiles < 0 || tiles > (buffer.length - 4) / 4
						|| bytes < 4 * (1 + tiles))
					return created;
				int[] sizes = new int[tiles];
				System.arraycopy(data, 4, buffer, 4, 4 * tiles);
				for (int i = 0; i < tiles; i++) {
					sizes[i] = (256 + buffer[4 + 4 * i]) % 256
							| (256 + buffer[4 + 4 * i + 1]) % 256 << 8
							| (256 + buffer[4 + 4 * i + 2]) % 256 << 16
							| (256 + buffer[4 + 4 * i + 3]) % 256 << 24;
				}
				int offset = 4 * (1 + tiles);
				for (int i = 0; i < tiles; i++) {
					byte[] tileBytes = null;
					// One size running past the data fails the whole reply, though tiles cached
					// before it stay cached.
					if (sizes[i] > bytes - offset) {
						return false;
					}
					// A zero size leaves tileBytes null, which cacheTile rejects, so the reply
					// fails.
					if (sizes[i] > 0) {
						tileBytes = new byte[sizes[i]];
						System.arraycopy(data, offset, tileBytes, 0, sizes[i]);
					}
					if (!cacheTile(tileBytes, task.get(i))) {
						return false;
					}
					offset += sizes[i];
				}
				created = true;
			}
		}
		return created;

	}

}
