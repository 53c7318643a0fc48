package com.telnovel.tesla.app

/**
 * Installs a dashboard message handler that forwards contract version 2 "ready"
 * and "mapViewport" messages over the received message port, queuing up to four
 * "ready" messages until the port arrives.
 */
internal const val WebV2PortBootstrap = """
(function(){
  var port=null,queue=[];
  window.webkit=window.webkit||{};
  window.webkit.messageHandlers=window.webkit.messageHandlers||{};
  window.webkit.messageHandlers.dashboard={postMessage:function(value){
    if(!value||value.contractVersion!==2||(value.action!=='ready'&&value.action!=='mapViewport'))return;
    var encoded=JSON.stringify(value);
    if(port)port.postMessage(encoded);else if(value.action==='ready'&&queue.length<4)queue.push(encoded);
  }};
  window.addEventListener('message',function(event){
    if(event.data!=='speedmeter-web-v2-channel'||!event.ports||event.ports.length!==1)return;
    if(port)port.close();port=event.ports[0];
    queue.forEach(function(value){port.postMessage(value);});queue=[];
  });
})();
"""
