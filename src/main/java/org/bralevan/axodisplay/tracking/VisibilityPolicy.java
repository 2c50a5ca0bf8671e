/*
 * Decides whether a viewer sees a target and whether it counts as obscured, from an optional
 * look-at test and a block walk toward the target; each Result is cached per viewer/target pair
 * for the check interval.
 */
package org.bralevan.axodisplay.tracking;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

@SuppressWarnings("deprecation")
public final class VisibilityPolicy {
    private final AxoDisplayPlugin plugin;
    public record Result(boolean visible,boolean obscured){}
    private record Pair(UUID viewer,UUID target){}
    private record Cached(long expires,Result result){}
    private final ConcurrentHashMap<Pair,Cached> cache=new ConcurrentHashMap<>();
    public VisibilityPolicy(AxoDisplayPlugin plugin){this.plugin=plugin;}
    /**
     * Off only when looking is not required and the mode is SEE_THROUGH.
     */
    public boolean enabled(){return plugin.getConfig().getBoolean("visibility.show-while-looking",false)||!mode().equals("SEE_THROUGH");}
    /**
     * Normalized so " see-through " compares equal to SEE_THROUGH.
     */
    private String mode(){return plugin.getConfig().getString("visibility.through-wall-mode","SEE_THROUGH").trim().toUpperCase(Locale.ROOT).replace('-','_');}
    public int interval(){return Math.max(1,plugin.getConfig().getInt("visibility.check-interval-ticks",5));}
    public Result check(Player viewer,UUID target,double x,double y,double z){
        if(viewer.getUniqueId().equals(target)||!enabled())return new Result(true,false);
        Pair key=new Pair(viewer.getUniqueId(),target);long now=System.nanoTime();Cached old=cache.get(key);
        if(old!=null&&old.expires()>now)return old.result();
        // Distance is measured to a point 1.4 blocks above the target's y.
        Location eye=viewer.getEyeLocation();Vector delta=new Vector(x-eye.getX(),y+1.4D-eye.getY(),z-eye.getZ());double distance=delta.length();
        // When looking is required, the gaze must hit a 0.7-wide, 1.9-tall box at the target.
        boolean looking=!plugin.getConfig().getBoolean("visibility.show-while-looking",false)||new BoundingBox(x-.35D,y,z-.35D,x+.35D,y+1.9D,z+.35D).rayTrace(eye.toVector(),eye.getDirection(),Math.max(1D,distance+1D))!=null;
        // Walls matter only if looking passes, the mode is not SEE_THROUGH, and the distance is
        // over 0.01 and within max-distance (default 48).
        String mode=mode();boolean blocked=looking&&!mode.equals("SEE_THROUGH")&&distance>.01D&&distance<=plugin.getConfig().getDouble("visibility.max-distance",48D)&&blocked(eye,delta.clone().normalize(),distance);
        // HIDE makes a blocked target invisible; OBSCURED keeps it visible but flagged.
        Result result=new Result(looking&&(!blocked||!mode.equals("HIDE")),blocked&&mode.equals("OBSCURED"));
        // A tick is 50 ms, so the default 5 ticks keeps a result for 250 ms.
        cache.put(key,new Cached(now+interval()*50_000_000L,result));
        return result;
    }
    @SuppressWarnings("deprecation")
    private boolean blocked(Location eye,Vector direction,double distance){
        // One sample per quarter block, e.g. 40 for distance 10, at most 1024; previousX starts at
        // MIN_VALUE so the first cell is never skipped.
        World world=eye.getWorld();int previousX=Integer.MIN_VALUE,previousY=0,previousZ=0,samples=Math.min(1024,(int)Math.ceil(distance*4D));
        for(int i=1;i<=samples;i++){
            double t=Math.min(distance,i*.25D);int x=(int)Math.floor(eye.getX()+direction.getX()*t),y=(int)Math.floor(eye.getY()+direction.getY()*t),z=(int)Math.floor(eye.getZ()+direction.getZ()*t);
            if(x==previousX&&y==previousY&&z==previousZ)continue;previousX=x;previousY=y;previousZ=z;
            if(y<world.getMinHeight()||y>=world.getMaxHeight())continue;
            // Unloaded chunks and chunks another region owns count as blocking rather than being
            // read.
            if(!world.isChunkLoaded(x>>4,z>>4)||!owns(world,x,z))return true;
            // A solid cell blocks only if the ray actually hits the block's shape.
            Block block=world.getBlockAt(x,y,z);if(!block.isPassable()&&block.rayTrace(eye,direction,distance,FluidCollisionMode.NEVER)!=null)return true;
        }
        return false;
    }
    private boolean owns(World world,int x,int z){
        if(!SchedulerUtil.isFolia())return true;
        // Arguments are chunk coordinates; a reflection failure reports not owned, so the cell
        // counts as blocking.
        try{return Boolean.TRUE.equals(Bukkit.class.getMethod("isOwnedByCurrentRegion",World.class,int.class,int.class).invoke(null,world,x>>4,z>>4));}
        catch(ReflectiveOperationException ignored){return false;}
    }
    /**
     * Returns the last result even if it has expired, or visible and unobscured when none exists.
     */
    public Result cached(UUID viewer,UUID target){Cached entry=cache.get(new Pair(viewer,target));return entry==null?new Result(true,false):entry.result();}
    public void forget(UUID id){cache.keySet().removeIf(p->p.viewer.equals(id)||p.target.equals(id));}
    public void clear(){cache.clear();}
}
