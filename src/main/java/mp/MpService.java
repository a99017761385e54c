/*
 * Bound service that drives a j processor built from an intent bundle and relays its callbacks to
 * one j.a listener on the main thread. Each start intent carrying the SERVICE bundle replaces
 * params. When params.m() is positive, it also swaps in a fresh e or p processor, chosen by
 * params.p(), and gives it "mcc" and "mnc" values. a(String, String, String) looks up an i in the
 * database, creating one through u when absent, and reports it depending on its e() status.
 * a(mp.lib.ui.a) blocks its caller on lock until a(Map) supplies values or no listener is present.
 */
package mp;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mp.lib.b;
import mp.lib.d;
import mp.lib.model.e;
import mp.lib.model.f;
import mp.lib.model.i;
import mp.lib.model.j;
import mp.lib.model.k;
import mp.lib.model.n;
import mp.lib.model.p;
import mp.lib.u;

public class MpService
  extends Service
  implements j.a
{
  private final Binder binder = new a();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private f params;
  /**
   * Null until a start intent with m() > 0 arrives. b(i) and a(Map) dereference it unchecked, so
   * they may only be called after that.
   */
  private j processor = null;
  private j.a listener = null;
  /**
   * Concurrent map filled by a(String, String) and handed whole to the processor in b(i).
   */
  private Map paramMap = new ConcurrentHashMap();
  /**
   * Monitor for the wait/notify handshake between a(mp.lib.ui.a) and a(Map).
   */
  private Object lock = new Object();
  private volatile int status = 0;
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }
  
  public final void a(String key, String value)
  {
    paramMap.put(key, value);
  }
  
  public final synchronized void a(j.a listener)
  {
    this.listener = listener;
  }
  
  public final j.a a()
  {
    return listener;
  }
  
  @Override
  public void onStart(Intent intent, int startId)
  {
    super.onStart(intent, startId);
    processIntent(intent);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    processIntent(intent);
    // With START_NOT_STICKY the system does not restart the service with a null intent, so
    // processIntent is not reached with one that way.
    return START_NOT_STICKY;
  }
  
  private void processIntent(Intent intent)
  {
    Bundle bundle = intent.getBundleExtra("com.fortumo.android.extra.SERVICE");
    // Without the bundle, params and the processor are left as they were.
    if (bundle == null)
    {
      return;
    }
    params = new f(this, bundle);
    if (params.m() > 0)
    {
      // Any existing processor is released first, so the null check below always passes and the
      // new processor receives the new params.
      if (processor != null)
      {
        releaseProcessor();
      }
      if (processor == null)
      {
        if (params.p() == 1)
        {
          processor = new e();
        }
        else
        {
          processor = new p();
        }
        // Order: the processor is set up with the context and b helper, then given params, then
        // this service as its listener.
        processor.a(this, b.a(getApplicationContext()));
        processor.a(params);
        processor.a(this);
      }
      n operator = d.d(this);
      processor.a("mcc", operator.a());
      processor.a("mnc", operator.c());
    }
  }
  
  public final void b(i payment)
  {
    processor.a(payment, paramMap);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    releaseProcessor();
  }
  
  private void releaseProcessor()
  {
    if (processor != null)
    {
      // Clearing the processor's listener keeps a released processor from calling back into this
      // service.
      processor.a();
      processor.a((j.a)null);
      processor = null;
    }
  }
  
  public final void c(i payment)
  {
    synchronized (payment)
    {
      if ((params.p() == 1) || (params.p() == 4)) {
        payment.a(0);
      }
    }
    if (processor != null)
    {
      // An e processor gets an extra d() call before the common a().
      if ((processor instanceof e)) {
        ((e)processor).d();
      }
      processor.a();
    }
  }
  
  @Override
  public final void a(final i payment)
  {
    // k.h() runs on every callback. StatusUpdateService is started only when k.a() is positive
    // afterwards.
    payment.a(this);
    k store = new k(this);
    store.h();
    if (store.a() > 0) {
      StatusUpdateService.a(this);
    }
    // Posted to the main looper. With no listener registered, the notification is dropped.
    this.mainHandler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        if (MpService.this.listener != null)
        {
          MpService.this.listener.a(payment);
          return;
        }
      }
    });
  }
  
  public final boolean a(String serviceId, String paymentCode, String extraInfo)
  {
    boolean delivered;
    b dbHelper = b.a(getApplicationContext());
    SQLiteDatabase database = dbHelper.a();
    String deviceKey = d.f(this);
    i payment = i.a(database, paymentCode, serviceId, deviceKey);
    if (payment == null)
    {
      // When the lookup finds nothing, u writes a record and the lookup is repeated. If it is
      // still null, deliverPayment returns false.
      new u().a(this, database, paymentCode, extraInfo, serviceId);
      i createdPayment = i.a(database, paymentCode, serviceId, deviceKey);
      dbHelper.b();
      delivered = deliverPayment(createdPayment);
    }
    else
    {
      // b() is called in both branches before delivery. deliverPayment fetches its own handle when
      // it needs one.
      dbHelper.b();
      delivered = deliverPayment(payment);
    }
    return delivered;
  }
  
  private boolean deliverPayment(final i payment)
  {
    if (payment != null)
    {
      // Status 2 is reported at once without further checks.
      if (payment.e() == 2)
      {
        payment.a(this);
        this.mainHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            if (MpService.this.listener != null)
            {
              MpService.this.listener.a(payment);
              return;
            }
          }
        });
        return true;
      }
      // payments still pending are rechecked for up to three hours
      if ((payment.e() == 1) && (System.currentTimeMillis() - payment.m() < 3600000 * 3))
      {
        // mp.lib.p rechecks the record and e() is read again. For example, an m() two hours old
        // gives 7,200,000 < 10,800,000 ms, so this runs; at four hours the method returns false.
        b dbHelper = b.a(getApplicationContext());
        new mp.lib.p(dbHelper.a()).a(payment);
        dbHelper.b();
        // After the recheck, a record that is still status 1 is reported too. Any other status
        // returns false.
        if ((payment.e() == 1) || (payment.e() == 2))
        {
          payment.a(this);
          this.mainHandler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              if (MpService.this.listener != null)
              {
                MpService.this.listener.a(payment);
                return;
              }
            }
          });
          return true;
        }
      }
    }
    return false;
  }
  
  public final void a(Map values)
  {
    // Every entry is passed to the processor as a string pair before the single waiting caller is
    // woken.
    Iterator iterator = values.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = (String)iterator.next();
      processor.a(key, (String)values.get(key));
    }
    synchronized (lock)
    {
      lock.notify();
    }
  }
  
  /**
   * Must run off the main thread. The posted runnable executes on the main looper, and with no
   * listener only that runnable can release the wait.
   */
  @Override
  public final void a(final mp.lib.ui.a uiRequest)
  {
    // the lock is held from the post until the wait, so neither a(Map) nor the posted runnable
    // can notify before the wait starts
    synchronized (lock)
    {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          if (MpService.this.listener != null)
          {
            MpService.this.listener.a(uiRequest);
            return;
          }
          // With no listener, nothing will call a(Map), so this notify releases the waiting caller
          // without any values.
          synchronized (MpService.this.lock)
          {
            MpService.this.lock.notify();
          }
        }
      });
      // blocks until a(Map) or the posted runnable notifies the lock
      try
      {
        lock.wait();
      }
      catch (InterruptedException ignored) {}
    }
  }
  
  /**
   * Empty Binder returned by onBind. It exposes no methods to bound clients.
   */
  public final class a
    extends Binder
  {}
}
