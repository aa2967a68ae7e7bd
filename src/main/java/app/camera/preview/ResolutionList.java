/*
 * Holds camera size lists with display labels and a selected index. It also provides helpers that
 * order sizes by area, largest first, and find the single largest size.
 */
package app.camera.preview;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import app.camera.preview.controller.OpenCameraTask;

public class ResolutionList
{
    public static class Size
    {
        public final int width;
        public final int height;
        
        public Size(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }

    public List<OpenCameraTask.CameraSize> supportedSizes;
    public List<OpenCameraTask.CameraSize> sortedSizes;
    public List<String> labels;
    /**
     * -1 means nothing is selected, and getSelectedLabel then returns null.
     */
    public int selectedIndex = -1;

    /** Sorts sizes by area, largest first. */
    public static class AreaComparator implements Comparator<OpenCameraTask.CameraSize>, Serializable
    {
        @Override
        public int compare(OpenCameraTask.CameraSize a, OpenCameraTask.CameraSize b)
        {
            int a_area = a.width * a.height;
            int b_area = b.width * b.height;
            // b minus a puts larger areas first. For example, comparing 1920x1080 (2073600) with
            // 1280x720 (921600) gives a negative result, so the larger size sorts first.
            return b_area - a_area;
        }
    }
    

    public String getSelectedLabel()
    {
        if( selectedIndex== (-1) )
        {
            return null;
        }
        return labels.get(selectedIndex);
    }
    
   public static OpenCameraTask.CameraSize largestSize(List<OpenCameraTask.CameraSize> sizes)
    {
        int width = -1;
        int height = -1;
        for(OpenCameraTask.CameraSize size : sizes)
        {
            // width == -1 marks the first element. Later sizes replace it only with a strictly
            // larger area, so the first of several equal sizes wins. An empty list yields a -1 by
            // -1 size.
            if( width == -1 || (size.width * size.height > width * height) )
            {
                width = size.width;
                height = size.height;
            }
        }
        return(new OpenCameraTask.CameraSize(width, height));
    }

}
