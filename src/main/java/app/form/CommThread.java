/*
 * A worker thread that takes HttpRequests from the owning HttpCommunicator's queue under that
 * object's lock and sends them one at a time through performRequest. It waits on the lock while
 * the queue is empty. It exits once the communicator no longer reports running, either at the loop
 * test or right after a wait.
 */
package app.form;

final class CommThread extends Thread {
   private HttpCommunicator owner;
   volatile boolean cancelled;

   CommThread(HttpCommunicator owner) {
      this.owner = owner;
      this.cancelled = false;
   }

   public final void run() {
      outer:
      while(HttpCommunicator.isRunning(this.owner)) {
         HttpRequest request;
         // Looking at the head and removing it both happen under the communicator's lock.
         synchronized(HttpCommunicator.getLock(this.owner)) {
            while(true) {
               if (HttpCommunicator.getQueue(this.owner).size() != 0) {
                  request = (HttpRequest)HttpCommunicator.getQueue(this.owner).firstElement();
                  // A thread at normal priority leaves requests with retry count 1 in the queue and
                  // restarts the loop after 400 ms.
                  if (this.getPriority() == Thread.NORM_PRIORITY && request.getRetryCount() == 1) {
                     try {
                        Thread.sleep(400L);
                     } catch (InterruptedException e) {
                     }

                     // Leaves the synchronized block and goes back to the running test, with the
                     // request still queued.
                     continue outer;
                  }

                  // Taking a request whose retry count is 5 lowers the communicator's priority
                  // count by one.
                  if (request.getRetryCount() == 5) {
                     HttpCommunicator.setPriorityCount(this.owner, HttpCommunicator.getPriorityCount(this.owner) - 1);
                  }

                  HttpCommunicator.getQueue(this.owner).removeElement(request);
                  break;
               }

               try {
                  // wait releases the lock until notified. On waking, the thread ends if the
                  // communicator has stopped, or else it looks at the queue again.
                  HttpCommunicator.getLock(this.owner).wait();
               } catch (InterruptedException e) {
               }

               if (!HttpCommunicator.isRunning(this.owner)) {
                  return;
               }
            }
         }

         try {
            // A 100 ms pause outside the lock before each send.
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         // Cleared before each send. The request is handed this thread so it can read cancelled.
         this.cancelled = false;
         HttpCommunicator.performRequest(this.owner, request, this, false);
      }
   }
}
