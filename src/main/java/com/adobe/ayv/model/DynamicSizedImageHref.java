package com.adobe.ayv.model;

import com.adobe.ayv.model.vo.DownSamplesLinkDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class DynamicSizedImageHref implements Serializable {
	private static final long serialVersionUID = 1L;
	public static String WIDTH = "width";
	public static String HEIGHT = "height";
	
	private String _defaultHref = null;
	/**
	 * -1 means no size was given. Both stay -1 unless the descriptor supplies both width and
	 * height.
	 */
	private int _width = -1;
	private int _height = -1;
	
	/**
	 * A TreeMap, so entries iterate by ascending key. getHrefForSize depends on this to find the
	 * smallest match.
	 */
	private Map<Integer, String> _downSampledList = new TreeMap<Integer, String>();

	// Cached value
	private Float _ratio = null;
	
	public DynamicSizedImageHref(LinkDescriptor descriptor) {
		_defaultHref = descriptor.href;
		
		// Both keys must be present; a lone width or height is ignored. A value that is not a
		// numeric String throws from the cast or from parseInt.
		if(descriptor.otherData != null && descriptor.otherData.containsKey(WIDTH) && descriptor.otherData.containsKey(HEIGHT)) {
			_width = Integer.parseInt((String) descriptor.otherData.get(WIDTH));
			_height = Integer.parseInt((String) descriptor.otherData.get(HEIGHT));
		}
		DownSamplesLinkDescriptor dd = descriptor.downSamplesDescriptor;
		if(dd != null && !dd.downSamples.isEmpty()) {
			for(Map.Entry<Integer, String> entry : dd.downSamples.entrySet()) {
				_downSampledList.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Writes a version number first so the stream layout can be told apart later. The cached
	 * _ratio is not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		long version = 1;
		out.writeLong(version);
		out.writeObject(_defaultHref);
		out.writeInt(_width);
		out.writeInt(_height);
		out.writeObject(_downSampledList);
    }

    /**
     * Fields are read in the same order writeObject wrote them. _ratio stays null and is
     * recomputed on first use.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.readLong(); // Version
    	_defaultHref = (String) in.readObject();
    	_width = in.readInt();
    	_height = in.readInt();
    	_downSampledList = (TreeMap<Integer, String>) in.readObject();
    }
	
	/**
	 * Get the default Href.
	 * @return (String) The default Href.
	 */
	public String getDefaultHref() {
		return _defaultHref;
	}
	
	/**
	 * Get the downsampled Href for the given size. If a downSampled Href is in the entity, return the closest, otherwise return the default Href.
	 * @param width Target Width
	 * @param height Target Height
	 * @return (String) The Href.
	 */
	public String getHrefForSize(int width, int height) {
		// The key is the length of the image's longer side. The first entry large enough in both
		// directions is the smallest that fits. Example: a 1600x1200 image with key 800 gives
		// 800x600, which serves a request for 700x500.
		for(Map.Entry<Integer, String> downSample : _downSampledList.entrySet()) {
			int downSampleWidth;
			int downSampleHeight;
			if(isImageLandscape()) {
				downSampleWidth = downSample.getKey();
				downSampleHeight = (int) (downSample.getKey() / getImageRatio());
			} else {
				downSampleWidth = (int) (downSample.getKey() * getImageRatio());
				downSampleHeight = downSample.getKey();
			}
			if(downSampleWidth >= width && downSampleHeight >= height) {
				return downSample.getValue();
			}
		}
		// No down-sample covers the request, or there are none.
		return _defaultHref;
	}
	
	@Override
	public String toString() {
		String returnString = "Size : " + _width + "x" + _height + "\nDefault : " + _defaultHref;

		for(Map.Entry<Integer, String> downSample : _downSampledList.entrySet()) {
			returnString = returnString.concat("\n" + downSample.getKey() + " : " + downSample.getValue());
		}
		
		return returnString;
	}
	
	/**
	 * Get the image Ratio (width / height)
	 * @return (float) The image ratio
	 */
	private float getImageRatio() {
		if(_ratio == null) {
			// Falls back to 1 when the size is unknown, so each key is treated as both width and
			// height.
			_ratio = 1f;
			if(_width > 0 && _height > 0) {
				_ratio = (float) _width / _height;
			}
		}
		return _ratio;
	}
	
	/**
	 * Whether the image is in landscape mode or not (Portrait).
	 * @return (bool)
	 */
	private boolean isImageLandscape() {
		// Equal sides, or an unknown size, count as portrait, so the key is then read as the
		// height.
		return _width > _height;
	}
}
